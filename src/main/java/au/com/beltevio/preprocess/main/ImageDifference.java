/*
 * Builds a voxel-wise difference of two NIfTI volumes and saves it in a destination directory.
 * main takes an optional -p polarity and loads the fixed and floating images. It then either
 * subtracts one from the other on a duplicate of the first operand and clamps to
 * 0..Short.MAX_VALUE, or takes the absolute difference for "both". Slices and pixels are paired by
 * index, so both images need 16-bit stacks on the same grid. The result receives fixed's
 * properties before saving, and the ImageJ GUI is started at the end.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.imagej.Geometry;
import au.com.beltevio.imagej.ImageJUtil;
import au.com.beltevio.nifti.NiftiReader;
import au.com.beltevio.nifti.NiftiWriter;

import ij.ImageJ;
import ij.ImagePlus;
import ij.process.Blitter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageDifference
{
   static final String BRIGHT_IN_FLOATING_TO_DARK_IN_FIXED =
      "bright_in_floating_to_dark_in_fixed";
   static final String DARK_IN_FLOATING_TO_BRIGHT_IN_FIXED =
      "dark_in_floating_to_bright_in_fixed";
   static final String BOTH = "both";


   /**
    * Replaces inout with |inout - b| pixel by pixel using ImageJ's DIFFERENCE blit, with b placed
    * at the origin. Any pixel type other than 16-bit throws.
    */
   static void absDiff( ImageProcessor inout, ImageProcessor b )
   {
      if( inout instanceof ShortProcessor )
      {
         inout.copyBits( b, 0, 0, Blitter.DIFFERENCE );
      }
      else
      {
         throw new RuntimeException( "Only short pixel type is supported." );
      }
   }


   /**
    * Replaces inout with inout - b through the SUBTRACT blit, with b at the origin. Only 16-bit
    * processors are accepted.
    */
   static void subtract( ImageProcessor inout, ImageProcessor b )
   {
      if( inout instanceof ShortProcessor )
      {
         inout.copyBits( b, 0, 0, Blitter.SUBTRACT );
      }
      else
      {
         throw new RuntimeException( "Only short pixel type is supported." );
      }
   }


   /**
    * Clamps each pixel into lo..hi in place, comparing the raw array's signed Java short values.
    * For example, with lo 0 and hi 100, a pixel of 250 becomes 100 and a value read as -5 becomes
    * 0.
    */
   static void truncateShort( ShortProcessor ip, short lo, short hi )
   {
      short[] p = (short[]) ip.getPixels();
      for( int i = 0; i < p.length; i++ )
      {
         if( p[ i ] > hi )
         {
            p[ i ] = hi;
         }
         else if( p[ i ] < lo )
         {
            p[ i ] = lo;
         }
      }
   }


   /**
    * Returns a new image and leaves a and b unchanged. The loop runs over a's slice count, so b
    * needs at least as many slices.
    */
   static ImagePlus absDiff( ImagePlus a, ImagePlus b )
   {
      ImagePlus dst = a.duplicate();
      for( int i = 1; i <= a.getNSlices(); i++ )
      {
         absDiff( dst.getStack().getProcessor( i ),
               b.getStack().getProcessor( i ) );
      }

      return dst;
   }


   static ImagePlus subtract( ImagePlus a, ImagePlus b )
   {
      ImagePlus dst = a.duplicate();
      for( int i = 1; i <= a.getNSlices(); i++ )
      {
         subtract( dst.getStack().getProcessor( i ), b.getStack().getProcessor( i ) );
      }

      return dst;
   }


   /**
    * Works on a duplicate and casts each slice to ShortProcessor, so a non-16-bit stack throws
    * ClassCastException.
    */
   static ImagePlus truncateShort( ImagePlus plus, short lo, short hi )
   {
      ImagePlus dst = plus.duplicate();
      for( int i = 1; i <= dst.getNSlices(); i++ )
      {
         truncateShort( (ShortProcessor) dst.getStack().getProcessor( i ), lo, hi );
      }
      return dst;
   }


   static void usage()
   {
      String s =
         "Usage: destinationDir fixed floating outputFile [-p polarity]\n"
            + " -p: possible values: " + BRIGHT_IN_FLOATING_TO_DARK_IN_FIXED + ", "
            + DARK_IN_FLOATING_TO_BRIGHT_IN_FIXED + ", " + BOTH + " (default)\n "
            + "floating is resliced to math with fixed.";
      System.out.println( s );
   }


   public static void main( String[] args )
   {
      String polarity = BOTH;

      // Positional arguments are kept in order with each "-p" and its value removed, so the flag
      // may appear anywhere. A later -p overrides an earlier one.
      ArrayList<String> args2 = new ArrayList<>();
      for( int i = 0; i < args.length; i++ )
      {
         if( args[ i ].equals( "-p" ) )
         {
            // If "-p" is the last argument, the empty polarity gives the usage.
            i++;
            polarity = i < args.length ? args[ i ] : "";
            if( !polarity.equals( BOTH ) && !polarity.equals( BRIGHT_IN_FLOATING_TO_DARK_IN_FIXED ) &&
                !polarity.equals( DARK_IN_FLOATING_TO_BRIGHT_IN_FIXED ) )
            {
               usage();
               return;
            }
         }
         else
         {
            args2.add( args[ i ] );
         }
      }

      // Positional arguments beyond the fourth are ignored.
      if( args2.size() < 4 )
      {
         usage();
         System.out.println( "Arguments supplied: " + Arrays.toString( args ) );
         return;
      }

      String destinationDir = args2.get( 0 );
      String fixedFile = args2.get( 1 );
      String floatingFile = args2.get( 2 );
      String outputFile = args2.get( 3 );

      System.out.println( "Destination dir: " + destinationDir );
      System.out.println( "Fixed: " + fixedFile );
      System.out.println( "Floating: " + floatingFile );

      ImagePlus fixed = NiftiReader.load( fixedFile );
      ImagePlus floating = NiftiReader.load( floatingFile );

      System.out.println( "Geometry.getImage2PatientXform( fixed ): "
            + Geometry.getImage2PatientXform( fixed ) );
      System.out.println( "Geometry.getImage2PatientXform( floating ): "
            + Geometry.getImage2PatientXform( floating ) );

      ImagePlus dst = null;

      // Each one-sided polarity keeps only increases in its direction. For example, floating 120
      // over fixed 80 gives 40 for bright-in-floating, while for dark-in-floating any value read
      // as negative ends as 0.
      if( polarity.equals( BRIGHT_IN_FLOATING_TO_DARK_IN_FIXED ) )
      {
         dst = subtract( floating, fixed );
         dst = truncateShort( dst, (short) 0, Short.MAX_VALUE );
      }
      else if( polarity.equals( DARK_IN_FLOATING_TO_BRIGHT_IN_FIXED ) )
      {
         dst = subtract( fixed, floating );
         dst = truncateShort( dst, (short) 0, Short.MAX_VALUE );
      }
      else if( polarity.equals( BOTH ) )
      {
         dst = absDiff( fixed, floating );
      }
      else
      {
         // Argument parsing already returns on any other value.
         throw new RuntimeException( "unknown polarity value: " + polarity );
      }

      // For bright-in-floating, the result is duplicated from floating. It still ends up with
      // fixed's properties here.
      ImageJUtil.copyProperties( fixed, dst );
      NiftiWriter.save( dst, destinationDir + "/" + outputFile );

      // Starts the ImageJ GUI after saving. The result is not shown by this code.
      new ImageJ();

   }

}
