package uk.co.zentebex.karyotyper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import uk.co.zentebex.classifier.ClassifTrainException;
import uk.co.zentebex.classifier.JKEMVGClassifier;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.StringUtils;

/**
 * Builds a features file from a directory of .kry files, trains an MVG classifier from it and
 * writes the classifier as XML.
 */
public class JKETrainingProcedure {

    private static final String CLASS_NAME = JKETrainingProcedure.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Get object features and train a classifier from a folder full of metaphase files.
	 * @param karFileDir Folder or directory with files
	 * @param nClasses Number of classes 
	 * @param featNames The features to extract to train the classifier with
	 * @param classifierName The name of the output classifier
	 * @param species The species for which the classifier is constructed for
	 * @throws ClassifTrainException
	 */
	public static void trainClassifier(Path karFileDir, int nClasses, 
			String[] featNames, String classifierName, String species) 
			throws uk.co.zentebex.classifier.ClassifTrainException
	{
		//Set by hand when only training
		boolean extractFeatures = true;
		
			// Only Exceptions are wrapped below. The Error thrown for a non-directory escapes
			// unwrapped.
			try{
			
			if(!Files.isDirectory(karFileDir))
				throw new Error("Not a directory");

			// Written inside the input directory and overwritten on every run.
			Path featFile = karFileDir.resolve(classifierName + ".feats");
			logger.info(String.format("Creating features file at '%s'\n", featFile.toString()));
			if(extractFeatures)
			{
				int totalChroms = 0;
				//Build the .feats file
				try(PrintStream featStream = new PrintStream(Files.newOutputStream(featFile)))
				{
					// Header line, e.g. "# 24 area length" for 24 classes and two features.
					featStream.println("# " + nClasses + " " + StringUtils.unChopWords(featNames));			
					// Only *.kry files are read. A listing failure is logged and training still
					// runs on what was written.
					try(DirectoryStream<Path> stream = Files.newDirectoryStream(karFileDir, "*.kry")){
				      for (Path entry: stream) {
				    	  logger.info("File : " + entry.toString());
				    	  // Requests a collection before each file is loaded, to keep the memory
				    	  // peak per file down.
				    	  System.gc();
				    	  try
							{

				    		  KaryFile karFile = KaryFile.getKaryFile(entry);
				    		  KaryXMLDOM dom = karFile.getKaryXMLDOM();
							  RenderImage image = karFile.getRenderImage(dom);
						      //Make sure that the features have been computed on the image
							  JKEState ks = JKEState.newFromDom(dom, image.getWlzArray(true), null);
							

							  // Separator line naming the source file of the rows that follow.
							  featStream.println("% " + entry.getFileName());
							  int n = ks.getNumSegObjects();

							  int vecsFromThisMeta = 0;
							  //only use metaphase objects with a valid class for training
							  for(int i = 0; i < n; i++){
								  // A failing object is logged and only its rows are lost.
								  try{ //don't let any single object break the training												  
									  int cls = ks.getNthObjectClass(i);
									  // Keeps only objects of image type 0 whose class lies in
									  // 1..nClasses.
									  if(ks.getNthImageType(i) != JKEState.kChromosome || cls <= 0 || cls > nClasses) // skip polys or objects with bad class
										continue;
									
									  double[] noninv_features;
								  
									  noninv_features = ks.getNthObjectFeatures(i, featNames, false);
									  double[] inv_features = ks.getNthObjectFeatures(i, featNames, true);			

									  assert(noninv_features.length == featNames.length);
									  assert(inv_features.length == featNames.length);
									  
									  // Each object gives two rows: class 3 writes "3 <features>"
									  // and then "-3 <inverted features>".
									  featStream.println(cls + " " + StringUtils.unChopDoubles(noninv_features));
									  featStream.println(-cls + " " + StringUtils.unChopDoubles(inv_features));							
								  
									  vecsFromThisMeta++;
									  totalChroms++;
								  }catch(Throwable ex)
								  {
									  ex.printStackTrace();
									  logger.info("Failed for one object");
								  }
							  }

							  logger.info("\nExtracted " + vecsFromThisMeta + " features vectors from " + entry.getFileName());
							} 
				    	     catch(Exception ex)
				    	     {
				    	    	ex.printStackTrace(); 
				    	    	logger.info("\nProblem while processing file " + entry.getFileName() + 
				    		    		".  Continuing with others." );
				    	     }
				      	}
					
				      }catch(IOException x){
				    	  logger.log(Level.SEVERE, "Problem listing directory: " + karFileDir.toString(), x);
				      }
				      System.out.println("\nTraining data extracted from " + totalChroms + " chromosomes");
			
					logger.info("\nTraining classifier...");
				    // Trained from the features file just closed above.
				    JKEMVGClassifier classifier = new JKEMVGClassifier(featFile, classifierName);

				    Element classifierEl = classifier.toDomElement("MVGClassifier");
				    Document classifierDoc = new Document(classifierEl);
				   
				    //We also need to store classifier to an xml file
				    Path classifierFile = karFileDir.toAbsolutePath().getParent().resolve(classifierName + ".classifier");
				    logger.info(String.format("Training classifier saved to %s",classifierFile));
				    try(OutputStream classiferOutStream = Files.newOutputStream(classifierFile))
				    {
				    	 Format format = Format.getPrettyFormat();
						  XMLOutputter outputter = new XMLOutputter(format);  
						  outputter.output(classifierDoc, classiferOutStream);
				    }
				    // Needs a display, because this shows a dialog.
				    JOptionPane.showMessageDialog(null, "Training complete", "Information", 
						    JOptionPane.INFORMATION_MESSAGE);
				}
			} else {

				logger.info("\nOpening classifier from file");

				String classifierPath = ("species/" + species + "/" +  classifierName) 
						+ ".classifier";				
				//We always read this bit from the file
				JKEMVGClassifier.readClassifier(classifierPath);
				logger.info("\nClassifier opened");
			}
			
			logger.info("\nClassifier completed OK.");
						
			}catch(Exception ex)
			{
				ex.printStackTrace();
				// Only the message is kept. The cause is printed above, not chained.
				throw new ClassifTrainException(ex.getMessage());
			}
	}

	/**
	 * Lower-cased text after the last dot, e.g. "a.KRY" gives "kry". "name.", ".hidden" and names
	 * without a dot give "".
	 */
	public static String getExtension(String filename)
	{
		if(filename == null)
			return "";
		int i = filename.lastIndexOf('.');

		if (i>0 &&  i < filename.length()-1) {
			return filename.substring(i+1).toLowerCase();
		}
		return "";
	}
}
