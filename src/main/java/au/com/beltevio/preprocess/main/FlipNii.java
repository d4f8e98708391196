/*
 * Flips every slice of a NIfTI volume vertically, reversing its rows, and saves it to the second
 * path. Arguments are not checked, so fewer than two throws ArrayIndexOutOfBoundsException.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.ImagePlus;

public class FlipNii
{

   public static void main( String[] args )
   {
      String srcNiiFile = args[ 0 ];
      String dstNiiFile = args[ 1 ];

      ImagePlus srcNii = NiftiReader.load( srcNiiFile );

      for( int i = 1; i <= srcNii.getNSlices(); i++)
      {
         // setSlice makes getProcessor return that slice, so each flip edits the stack in place.
         srcNii.setSlice(i);
         srcNii.getProcessor().flipVertical();
         
      }
      NiftiWriter.save( srcNii, dstNiiFile );
   }

}
