/*
 * Produces two one-sided difference volumes and a matching brain-mask sub-stack, and saves all
 * three as NIfTI in a destination directory. StackDiff computes the difference pair from fixed,
 * floating, the mask and the slice inset. main gives all three outputs fixed's image-to-patient
 * transform, with its origin moved forward by sliceInset slices. It also sets each output's
 * pixel-depth calibration and copies properties from each output's source image.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.imagej.Geometry;
import au.com.beltevio.imagej.ImageJUtil;
import au.com.beltevio.imagej.StackDiff;
import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;
import au.com.beltevio.patterns.AbstractPair;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.util.Arrays;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

public class MsProgression
{
   static void usage()
   {
      String s =
         "Usage: destinationDir  fixed  floating_resliced_to_fixed  brain_surface_mask  slice_inset\n"
         + " slice_inset -- the number of slices to ignore on there end the stack";
      System.out.println( s );
   }



   /**
    * Stacks length consecutive slices of plus, starting at 1-based slice start, so start + length
    * - 1 must not exceed plus's slice count. The new image carries no calibration or properties
    * from plus.
    */
   public static ImagePlus getSubStack( ImagePlus plus, int start, int length )
   {
      ImageStack s = new ImageStack( plus.getWidth(), plus.getHeight() );
      for( int i = 0; i < length; i++ )
      {
         s.addSlice( "", plus.getStack().getProcessor( start + i ) );
      }
      return new ImagePlus( "", s );
   }


   /**
    * Sets into's pixelDepth to from's depth over its pixel width and leaves into's pixelWidth
    * unchanged. For example, 0.5 mm pixels with 3 mm slices give 6, which keeps the true ratio
    * when into's width is ImageJ's default of 1.
    */
   public static void copyPixelDepthRatio( ImagePlus from, ImagePlus into )
   {
      Calibration src = from.getCalibration();
      Calibration dst = into.getCalibration();
      
      dst.pixelDepth = src.pixelDepth/src.pixelWidth;
   }
   
   public static void main( String[] args )
   {
      if( args.length < 5 )
      {
         usage();
         System.out.println( "Arguments supplied: " + Arrays.toString( args ) );
         return;
      }

      String destDir = args[ 0 ];
      String fixedName = args[ 1 ];
      String floatingName = args[ 2 ];
      String brainMaskName = args[ 3 ];
      // A non-integer inset throws NumberFormatException.
      int sliceInset = Integer.parseInt( args[ 4 ] );

      ImagePlus fixed = NiftiReader.load( fixedName );
      ImagePlus floating = NiftiReader.load( floatingName );
      ImagePlus brainMask = NiftiReader.load( brainMaskName );


      AbstractPair<ImagePlus, ImagePlus> ap =
         StackDiff.getDiffWithPolarity( fixed, floating, brainMask, sliceInset );

      // Shift the image-to-patient origin by the number of skipped slices
      Matrix4f image2patientXform = Geometry.getImage2PatientXform( fixed );
      // Mapping voxels (0,0,0) and (0,0,sliceInset) and subtracting gives the patient-space shift
      // of sliceInset slices, cancelling the transform's own translation. For example, slices 2 mm
      // apart along patient z with inset 3 move the origin by (0,0,6).
      Point3f p1 = new Point3f( 0, 0, 0 );
      Point3f p2 = new Point3f( 0, 0, sliceInset );
      image2patientXform.transform( p1 );
      image2patientXform.transform( p2 );
      Point3f translation = new Point3f();
      translation.sub( p2, p1 );
      image2patientXform.m03 +=translation.x; 
      image2patientXform.m13 +=translation.y;
      image2patientXform.m23 +=translation.z;

      // The mask's kept slices start at 1-based slice sliceInset+1, and their count follows the
      // difference output, so all three volumes line up slice for slice.
      ImagePlus brainMask2 =
         getSubStack( brainMask, sliceInset + 1, ap._first.getNSlices() );

      copyPixelDepthRatio(fixed, ap._first);
      copyPixelDepthRatio(floating, ap._second );
      copyPixelDepthRatio(brainMask, brainMask2 );
      
      ImageJUtil.copyProperties( fixed, ap._first );
      ImageJUtil.copyProperties( floating, ap._second );
      ImageJUtil.copyProperties( brainMask, brainMask2 );

      // Applied after the property copies, so the shifted transform is the last one set on each
      // output.
      Geometry.setNiftiTransform( ap._first, image2patientXform );
      Geometry.setNiftiTransform( ap._second, image2patientXform );
      Geometry.setNiftiTransform( brainMask2, image2patientXform );

      NiftiWriter.save( ap._first, destDir + "/diff_bright_in_floating_to_dark_in_fixed.nii" );
      NiftiWriter.save( ap._second, destDir + "/diff_dark_in_floating_to_bright_in_fixed.nii" );
      NiftiWriter.save( brainMask2, destDir + "/diff_brain_surface_mask.nii" );
   }

}
