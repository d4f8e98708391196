/*
 * Converts a CMTK registration transform file into a 4x4 matrix mapping moving-image patient
 * coordinates to reference-image patient coordinates, and writes that matrix with VecmathFileIO.
 * Both images are loaded and passed to the conversion along with the transform path.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.imagej.CmtkRegistration;
import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.vecmath.VecmathFileIO;

import ij.ImagePlus;

import java.io.IOException;
import java.util.Arrays;

import javax.vecmath.Matrix4f;

public class ConvertCmtkXform
{
   static void usage()
   {
      String s =
         "Usage:  reference_image  moving_image  input_cmtk_xform  output_xform";
      System.out.println( s );
   }


   public static void main( String[] args )
   {
      // Arguments past the fourth are accepted and ignored.
      if( args.length < 4 )
      {
         usage();
         System.out.println( "Arguments supplied: " + Arrays.toString( args ) );
         return;
      }

      String refFile = args[ 0 ];
      String movFile = args[ 1 ];
      String inFile = args[ 2 ];
      String outFile = args[ 3 ];

      ImagePlus ref = NiftiReader.load( refFile );
      ImagePlus mov = NiftiReader.load( movFile );

      try
      {
         Matrix4f mov_p2ref_p =
            CmtkRegistration.loadMovPatient2refPatientXform( ref, mov, inFile );
         VecmathFileIO.write(mov_p2ref_p,outFile);
         
      }
      catch( IOException e )
      {
         // Read or write failures end the run with an unchecked exception.
         throw new RuntimeException( e );
      }
   }

}
