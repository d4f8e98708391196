/*
 * Zeroes every source voxel whose mask voxel is zero and writes the result as NIfTI. main reads
 * three paths, loads both volumes, edits the source stack slice by slice in place, then saves it.
 * The mask is read using the source's slice count, width and height, so each of its slices must be
 * at least that large.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.Arrays;

public class ApplyMask
{

   static void usage()
   {
      String s = 
         "Usage: src mask output"
         ;
      System.out.println( s );
   }


   public static void main( String[] args )
   {
      if( args.length != 3 )
      {
         usage();
         System.out.println( "Arguments supplied: " + Arrays.toString( args ) );
         return;
      }


      String srcFile = args[ 0 ];
      String maskFile = args[ 1 ];
      String outputFile = args[ 2 ];

      System.out.println( "src: " + srcFile );
      System.out.println( "mask: " + maskFile );
      System.out.println( "output: " + outputFile );

      ImagePlus src = NiftiReader.load( srcFile );
      ImagePlus mask = NiftiReader.load( maskFile );

      for( int i = 1; i <= src.getNSlices(); i++ )
      {
         ImageProcessor srcIp = src.getStack().getProcessor( i );
         ImageProcessor maskIp = mask.getStack().getProcessor( i );

         for( int y = 0; y < srcIp.getHeight(); y++ )
         {
            for( int x = 0; x < srcIp.getWidth(); x++ )
            {
               // Any nonzero mask value keeps the voxel; only an exact zero clears it.
               if( maskIp.get( x, y ) == 0 )
               {
                  srcIp.set( x, y, 0 );
               }
            }
         }
         
      }
      NiftiWriter.save( src, outputFile );
   }

}
