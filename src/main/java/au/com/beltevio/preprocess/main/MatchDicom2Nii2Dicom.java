/*
 * Copies a series of numbered DICOM files into a new directory, naming each after the reference
 * DICOM file matched to the same slice of a reference NIfTI volume. MatchNiiWithDicom supplies the
 * matched files by slice index. Source files must be named by zero-padded eight-digit indices
 * starting at 00000000.
 */
package au.com.beltevio.preprocess.main;

import au.com.beltevio.nifti.NiftiReader;

import ij.ImagePlus;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MatchDicom2Nii2Dicom
{

   static final boolean VISUALISE = false;

   public static void main( String[] args )
   {
      String refNiiFile = args[ 0 ];
      String refDicomDir = args[ 1 ];
      String srcDicomDir = args[ 2 ];
      String dstDicomDir = args[ 3 ];
      ImagePlus refNii = NiftiReader.load( refNiiFile );

      File[] matchingNames = MatchNiiWithDicom.MatchStackWithDicoms( refDicomDir, refNii );

      try
      {
         // If the directory cannot be created, for example because it already exists, the error is
         // printed and copying still proceeds into it.
         Files.createDirectory( FileSystems.getDefault().getPath( dstDicomDir ) );
      }
      catch( IOException e )
      {
         e.printStackTrace();
      }

      for( int i = 1; i <= refNii.getNSlices(); i++ )
      {
         String s = matchingNames[ i - 1 ].getName();
         // Slice i reads source file i-1 padded to eight digits. For example, slice 1 reads
         // 00000000 and slice 12 reads 00000011.
         String srcDicomFile = String.format( "%s/%08d", srcDicomDir, i - 1 );
         String dstDicomFile = String.format( "%s/%s", dstDicomDir, s );

         try
         {
            // Existing destination files are overwritten, and a missing source file aborts the
            // run.
            Files.copy( FileSystems.getDefault().getPath( srcDicomFile ),
                  FileSystems.getDefault().getPath( dstDicomFile ),
                  StandardCopyOption.REPLACE_EXISTING );
         }
         catch( IOException e )
         {
            throw new RuntimeException( e );
         }
      }


      System.out.println( "Completed" );
   }

}
