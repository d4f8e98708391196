/*
 * Loads two NIfTI images and saves the second with the first image's header property attached. The
 * output pairs the second image's pixels with the first image's header.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiHeader;
import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.ImagePlus;

import java.util.Arrays;

public class CopyNiftiImage2PatientTransform
{

   static void usage()
   {
      String s = 
         "Usage: from into output"
         ;

      System.out.println( s );
   }


   /**
    * The same header object is set on into, replacing its own "nifti" property. If from has none,
    * into keeps its own header, and main still saves it.
    */
   static void copy( ImagePlus from, ImagePlus into )
   {
      NiftiHeader hdr = (NiftiHeader) from.getProperty( "nifti" );
      if( hdr == null )
      {
         System.err.println( "Input files does not contail nifti header" );
         return;
      }

      into.setProperty( "nifti", hdr );
   }


   public static void main( String[] args )
   {
      if( args.length < 3 )
      {
         usage();
         System.out.println( "Arguments supplied: " + Arrays.toString( args ) );
         return;
      }

      String fromFile = args[ 0 ];
      String intoFile = args[ 1 ];
      String dstFile = args[ 2 ];

      ImagePlus from = NiftiReader.load( fromFile );
      ImagePlus into = NiftiReader.load( intoFile );

      copy( from, into );

      NiftiWriter.save( into, dstFile );
   }

}
