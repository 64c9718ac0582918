package uk.co.zentebex.classifier;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import uk.co.zentebex.util.AbstractPlatformUtils;
import uk.co.zentebex.util.StringUtils;

/**
 * Scoring needs m_InvertedWeightedVCVMatrixPerClass and m_WeightedDetMatrixPerClass, so every
 * constructor ends by calling computeInverseAndDeterminant after setting the raw parameters and
 * the Stein weight.
 */
public class JKEMVGClassifier {

	private static final String CLASS_NAME				= JKEMVGClassifier.class.getName();
	private static final Logger	logger					= Logger.getLogger( CLASS_NAME );

	// general --------------------
	private int m_numClasses;			// number of classes
	private int m_numFeats;				// number of features
	private String[] m_featNames;		// names of features
 	private String m_classifierName;

	private double m_SteinWeight;				// Weight for shrinkage to pooled vcv
	private double[][][] m_VCVMatrixPerClass;		// V/C matrix per class
	private double[][] m_meanVectorPerClass;		// mean vector per class
	/**
	 * These counts also act as the weights when the pooled covariance is averaged, so a class with
	 * more training vectors pulls the pooled matrix harder.
	 */
	private int[] m_numVecsPerClass; // number of training vecs for class [#samples in m_VCVMatrixPerClass]. index 0 is junk
	/**
	 * Inverse of each class's blended (shrunk) covariance, not of the raw m_VCVMatrixPerClass; it
	 * is rebuilt whenever computeInverseAndDeterminant runs.
	 */
	private double[][][] m_InvertedWeightedVCVMatrixPerClass;
	private double[] m_WeightedDetMatrixPerClass;

	//===================================================
	//===================================================

	public JKEMVGClassifier(	Element classiferEl) throws ClassifierException {
		// Any failure in this block, including the bare ClassifierExceptions thrown for missing
		// attributes, reaches the catch below and is rethrown as one generic "Failed to read
		// classifier parameters" exception.
		try {
			Attribute attr;

			// read general stuff
			attr = classiferEl.getAttribute("numClasses");
			if (attr == null) throw new ClassifierException();
			m_numClasses = attr.getIntValue();

			attr = classiferEl.getAttribute("numFeats");
			if (attr == null) throw new ClassifierException();
			m_numFeats = attr.getIntValue();

			String featureText = classiferEl.getChildText("features");
			if (featureText == null) throw new ClassifierException();
			m_featNames = StringUtils.chopWords(featureText);

			// read Stein's shrinkage weight (default 0.5)
			m_SteinWeight = 0.5;
			attr = classiferEl.getAttribute("steinWeight");
			if (attr != null) {
				m_SteinWeight = attr.getDoubleValue();
			}

			// read class-specific info -------
			m_VCVMatrixPerClass = new double[m_numClasses + 1][][];
			m_meanVectorPerClass = new double[m_numClasses + 1][];
			m_numVecsPerClass = new int[m_numClasses + 1];

			List<?> classParamsEls = classiferEl.getChildren("classParams");
			Iterator<?> iter = classParamsEls.listIterator();

			while (iter.hasNext()) {

				Element classParamsEl = (Element) iter.next();

				attr = classParamsEl.getAttribute("cls");
				if (attr == null) throw new ClassifierException();
				int cls = attr.getIntValue();
				// Class numbers must lie in 1..numClasses, because slot 0 of the per-class arrays
				// is unused.
				if (cls <= 0 || cls > m_numClasses) throw new ClassifierException();
				// A class given twice is rejected rather than overwritten.
				if (m_VCVMatrixPerClass[cls] != null) throw new ClassifierException();

				Element el = classParamsEl.getChild("vcvMatrix");
				if (el == null) throw new ClassifierException();
				m_VCVMatrixPerClass[cls] = matrixFromDomElement(el);
				// Only the row count is checked against numFeats here; row lengths are not
				// compared.
				if (m_VCVMatrixPerClass[cls].length != m_numFeats) {
					throw new ClassifierException();
				}

				el = classParamsEl.getChild("meanVector");
				if (el == null) throw new ClassifierException();

				m_meanVectorPerClass[cls] = vectorFromDomElement(el);
				if (m_meanVectorPerClass[cls].length != m_numFeats) {
					throw new ClassifierException();
				}

				attr = classParamsEl.getAttribute("numTrainingVecs");
				if (attr == null) throw new ClassifierException();
				m_numVecsPerClass[cls] = attr.getIntValue();
			}

			// This runs before the count check below. A class with no classParams element leaves a
			// null matrix, the blend then fails with a NullPointerException, and the catch turns
			// that into a ClassifierException.
			computeInverseAndDeterminant();


			// -------------- check that everything has been initialized
			if (	m_numFeats <= 0 ||  m_numFeats != m_featNames.length ||
					m_numClasses <= 0 || m_numClasses != classParamsEls.size()) {
				throw new ClassifierException("Internal Classifier error. [Invalid numfeats or numClasses]");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ClassifierException("Failed to read classifier parameters");
		}
	}

	public JKEMVGClassifier(	Element classiferEl, double steinWeight) throws ClassifierException {
		this(classiferEl);
		// The first constructor has already built the inverses with the file's weight, so they
		// must be rebuilt after the weight is replaced.
		m_SteinWeight = steinWeight;
		computeInverseAndDeterminant();
	}

	//===================================================

	public Element toDomElement(String name) {

		// Writes the layout the Element constructor reads: the numClasses, numFeats and
		// steinWeight attributes, a features child, and one classParams per class. The reader
		// ignores the comment child and the vector len attribute, and the classifier name is not
		// written.
		Element classifierEl = new Element(name);

		Element commentEl = new Element("comment");
		commentEl.addContent("no comment");
		classifierEl.addContent(commentEl);

		classifierEl.setAttribute("numClasses", "" + m_numClasses);
		classifierEl.setAttribute("numFeats", "" + m_numFeats);
		classifierEl.setAttribute("steinWeight", "" + m_SteinWeight);

		Element featuresEl = new Element("features");
		featuresEl.addContent(StringUtils.unChopWords(m_featNames));
		classifierEl.addContent(featuresEl);

		for (int cls = 1; cls <= m_numClasses; cls++) {
			Element classEl = new Element("classParams");
			classEl.setAttribute("cls", "" + cls);
			classEl.setAttribute("numTrainingVecs", "" + m_numVecsPerClass[cls]);
			classEl.addContent(toDomElement("meanVector", m_meanVectorPerClass[cls]));
			classEl.addContent(toDomElement("vcvMatrix", m_VCVMatrixPerClass[cls]));
			classifierEl.addContent(classEl);
		}

		return classifierEl;
	}

	public JKEMVGClassifier(Path trainingFile, String name) throws ClassifTrainException {

		// Trains with the default Stein weight of 0.5, which is an equal blend of pooled and
		// per-class covariance.
		this(new FeatureData(trainingFile), name, 0.5);
	}

	public JKEMVGClassifier(FeatureData featData, String classifierName, double steinWeight) throws ClassifTrainException {
		try {
			m_classifierName = classifierName;
			m_SteinWeight = steinWeight;

			m_numClasses = featData.getHeader().getNumClasses();

			m_featNames = featData.getHeader().getFeatureNames();
			m_numFeats = m_featNames.length;

			ClassAndVec[] classAndVecs = featData.getVecs();
			int n = classAndVecs.length;

			// count training vecs per class
			m_numVecsPerClass = new int[m_numClasses +1];
			// Vectors whose class lies outside 1..numClasses are skipped in both passes, so the
			// counts here match the slots filled below.
			for (int i = 0; i < n; i++) {
				int cls = classAndVecs[i].getCls();
				if (cls <= 0 || cls > m_numClasses) {
					continue; // INVALID class
				}
				m_numVecsPerClass[cls]++;
			}

			// expand vecs out by class
			double[][][] vecsPerClass = new double[m_numClasses +1][][];
			for (int cls = 1; cls <= m_numClasses; cls++) {
				vecsPerClass[cls] = new double[m_numVecsPerClass[cls]][];
			}

			// add vecs indexed by class to vecsPerClass
			int[] countVecsPerClass = new int[m_numClasses +1]; // do not use vecsPerClass[cls].length, we need to be able to get back to the starting point
			for (int i = 0; i < n; i++) {
				int cls = classAndVecs[i].getCls();
				if (cls <= 0 || cls > m_numClasses) {
					continue; // invalid index
				}
				// Stores the vector array returned by getVec itself, not a copy.
				vecsPerClass[cls][countVecsPerClass[cls]++] = classAndVecs[i].getVec();
			}

			for (int cls = 1; cls <= m_numClasses; cls++) {
				assert(	countVecsPerClass[cls] == m_numVecsPerClass[cls]);
			}

			m_meanVectorPerClass = new double[m_numClasses +1][];
			m_VCVMatrixPerClass = new double[m_numClasses +1][][];
			for (int cls = 1; cls <= m_numClasses; cls++) {
				// A class with no vectors makes computeMeanVec throw, and one with a single vector
				// makes computeVCVMatrix throw; either aborts training through the catch below.
				m_meanVectorPerClass[cls] = computeMeanVec(vecsPerClass[cls]);
				m_VCVMatrixPerClass[cls] = computeVCVMatrix(vecsPerClass[cls], m_meanVectorPerClass[cls]);
			}


			computeInverseAndDeterminant();

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ClassifTrainException(ex.getMessage());
		}
	}

	public static JKEMVGClassifier readClassifier(String classifierPath) throws FileNotFoundException, IOException, JDOMException, ClassifierException {
		// read a classifier from the given path

		logger.info("Reading classifier " + classifierPath);

		JKEMVGClassifier result = null;
		// The stream comes from the platform resource helper and is closed by try-with-resources.
		// The document's root element must itself be the classifier element.
		try (InputStream classiferInStream = AbstractPlatformUtils.getSmartTypeResourceAsStream(classifierPath);) {
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setExpandEntities(false);
			Document classifierDoc = builder.build(classiferInStream);
			result = new JKEMVGClassifier(classifierDoc.getRootElement());
		}

		return result;
	}

	// blend pooled and per-class covariance (Stein shrinkage), then invert and take determinant
	private void computeInverseAndDeterminant() throws ClassifTrainException {

		// Each blended matrix is w·pooled + (1−w)·own. For example, with w = 0.5, a pooled
		// variance of 4 and a class variance of 2, the blended variance is 3. w = 1 gives every
		// class the pooled matrix, and w = 0 keeps each class's own.
		double[][] pooledVCV = weightedMeanMatrix(m_VCVMatrixPerClass, m_numVecsPerClass);
		m_InvertedWeightedVCVMatrixPerClass = new double[m_numClasses + 1][][];
		m_WeightedDetMatrixPerClass = new double[m_numClasses + 1];

		for (int cls = 1; cls <= m_numClasses; cls++) {
			double[][] wvcv = new double[m_numFeats][m_numFeats];
			double[][] vcv = m_VCVMatrixPerClass[cls];
			for (int j = 0; j < m_numFeats; j++) {
				for (int k = 0; k < m_numFeats; k++) {
					wvcv[j][k] = m_SteinWeight * pooledVCV[j][k] + (1.0 - m_SteinWeight) * vcv[j][k];
				}
			}
			try {
				m_InvertedWeightedVCVMatrixPerClass[cls] = DoubleMatrix.inverse(wvcv);
				m_WeightedDetMatrixPerClass[cls] = DoubleMatrix.determinant(wvcv);
			} catch (MathException ex) {
				// A singular blended matrix stops construction here. In the Element constructor
				// this exception is itself wrapped as a ClassifierException.
				throw new ClassifTrainException("Could not invert covariance matrix, probably due to too little training data");
			}
			assert(m_WeightedDetMatrixPerClass[cls] > 0.0);
		}
	}

	//===================================================

	public String classifierName() {
		return m_classifierName;
	}

	public int numClasses() {
		return m_numClasses;
	}

	public int numFeatures() {
		return m_numFeats;
	}

	public String[] featureNames() {
		return m_featNames;
	}

	public double[] classMeanVector(int c) {
		return m_meanVectorPerClass[c];
	}

	public double[][] vcvMatrix(int c) {
		// Returns the unblended per-class matrix, not the shrunk one that logLikelihood uses.
		return m_VCVMatrixPerClass[c];
	}

	//===================================================

	public int classifyByMaxLiklihood(double[] featureVector){
		// Starts at negative infinity, so any class with a finite score is chosen over it.
		double maxLikelihood = Double.NEGATIVE_INFINITY;
		// Because the comparison below is strict, a tie keeps the lower class number.
		int bestClass = 0;
		for (int cls = 1; cls <= m_numClasses; cls++) {
			double l = logLikelihood(featureVector, cls);
			if (l > maxLikelihood) {
				maxLikelihood = l;
				bestClass = cls;
			}
		}
		assert bestClass > 0;
		return bestClass;
	}

	public int classifyPair(double[] fv_A, double[] fv_B) {
		int clsA = classifyByMaxLiklihood(fv_A);
		int clsB = classifyByMaxLiklihood(fv_B);

		// Returns A's best class as a positive number when A's best log-likelihood is strictly
		// higher, and otherwise the negated best class of B. For example, A best class 2 at −3.1
		// and B best class 1 at −4.0 gives 2, while equal scores give −1.
		return logLikelihood(fv_A, clsA) > logLikelihood(fv_B, clsB) ? clsA: -clsB;
	}

	public double logLikelihood(double[] fv, int cls) {

		assert(fv.length == m_numFeats);
		double detS = m_WeightedDetMatrixPerClass[cls];
		double[][] invS = m_InvertedWeightedVCVMatrixPerClass[cls];
		double[] mu = m_meanVectorPerClass[cls];

		double[] fv_minus_mu = new double[m_numFeats];
		for (int j = 0; j < m_numFeats; j++) {
			fv_minus_mu[j] = fv[j] - mu[j];
		}

		// D1 is the Mahalanobis distance sqrt((x−μ)ᵀS⁻¹(x−μ)), and it is squared again in the
		// return expression.
		double D1 = Math.sqrt(dotProduct(fv_minus_mu, DoubleMatrix.multiply(invS, fv_minus_mu)));

		// Gaussian log-density −½(d·ln 2π + ln|S| + D1²). For d = 1, |S| = 1 and x = μ this is −½
		// ln 2π ≈ −0.919.
		return - 0.5 * (((double) m_numFeats) * Math.log(2.0 * Math.PI) + Math.log(detS) + D1 * D1);
	}

	public double[] logLikelihoods(double[] fv) {
		// Slot 0 of the result stays 0.0, so callers should read indices 1..numClasses only.
		double[] result = new double[numClasses() + 1];
		for (int cls = 1; cls <= numClasses(); cls++) {
			result[cls] = logLikelihood(fv, cls);
		}
		return result;
	}

	//===================================================

	private static double[][] computeVCVMatrix(double[][] fVecs, double[] meanVec) throws ClassifierException {
		// Uses the one-pass form Σxᵢxⱼ/(n−1) − n/(n−1)·mᵢmⱼ, the sample covariance with n−1 in the
		// denominator. For one feature with values 1 and 3, the mean is 2 and the sum of squares
		// is 10, giving 10/1 − 2·4 = 2.
		int nVecs = fVecs.length;
		if (fVecs.length < 2) {
			throw new ClassifierException("Need at least 2 feature vectors per class");
		}
		int nFeats = meanVec.length;
		for (int k = 0; k < nVecs; k++) {
			if (fVecs[k].length != nFeats) {
				throw new ClassifierException("Feature vectors have different lengths");
			}
		}
		double[][] result = new double[nFeats][nFeats];
		for (int i = 0; i < nFeats; i++) {
			double mi = meanVec[i];
			// Only the lower triangle is computed, and each value is mirrored so that the result
			// is symmetric.
			for (int j = 0; j <= i; j++) {
				double mj = meanVec[j];
				double sum = 0.0;
				for (int k = 0; k < nVecs; k++) {
					double rik = fVecs[k][i];
					double rjk = fVecs[k][j];
					sum += rik * rjk;
				}
				double nv = (double) nVecs;
				double v = sum / (nv -1.0) - (nv / (nv -1.0)) * (mi * mj);
				result[i][j] = v;
				result[j][i] = v;
			}
		}
		return result;
	}

	private static double[] computeMeanVec(double[][] fVecs) throws ClassifierException {
		int nVecs = fVecs.length;
		if (fVecs.length < 1) {
			throw new ClassifierException("Need at least 2 feature vectors");
		}
		// The feature count comes from the first vector, and every later vector must match it.
		int nFeats = fVecs[0].length;
		double[] result = new double[nFeats];
		for (int k = 0; k < nFeats; k++) {
			result[k] = 0.0;
		}
		for (int k = 0; k < nVecs; k++) {
			double[] vec = fVecs[k];
			if (vec.length != nFeats) {
				throw new ClassifierException("Feature vectors have different lengths");
			}
			for (int i = 0; i < nFeats; i++) {
				result[i] += vec[i];
			}
		}
		for (int i = 0; i < nFeats; i++) {
			result[i] /= (double) nVecs;
		}
		return result;
	}

	/**
	 * Empty slots are skipped, but every weight is added to weightSum; an all-zero weight sum
	 * gives NaN, and an array with no non-null matrix runs the search past its end. For example,
	 * weights 10 and 30 with values 2 and 6 give (20 + 180) / 40 = 5.
	 */
	private static double[][] weightedMeanMatrix(double[][][] mats, int[] weights) {
		// compute weighted mean matrix (of given mats)

		int n = weights.length;
		assert(mats.length == n);

		// compute weight sum
		double weightSum = 0.0; // as a double so we can divide without casting below
		for (int i = 0; i < weights.length; i++) {
			weightSum += weights[i];
		}

		// find first non-null matrix
		int firstNonNull = 0;
		while (mats[firstNonNull] == null) {
			firstNonNull++;
		}

		// init
		int nrows = mats[firstNonNull].length;
		// The first non-null matrix sets the result's shape, and the others are assumed to have
		// the same shape.
		int ncols = mats[firstNonNull][0].length;
		double[][] result = new double[nrows][ncols];

		// now loop and add
		for (int j = 0; j < nrows; j++) {
			for (int k = 0; k < ncols; k++) {
				double s = 0.0;
				for (int i = 0; i < n; i++) {
					if (mats[i] != null) {
						s += mats[i][j][k] * weights[i];
					}
				}
				result[j][k] = s / weightSum;
			}
		}
		return result;
	}

	public double dotProduct(double[] v1, double[] v2) {
		assert(v1.length == v2.length);

		double sum = 0.0;
		for (int i = 0; i < v1.length; i++) {
			sum += v1[i] * v2[i];
		}

		return sum;
	}

	//===================================================

	private static Element toDomElement(String name, double[] vec) {
		// The len attribute is written for readers, but vectorFromDomElement takes the length from
		// the text alone.
		Element vecEl = new Element(name);
		vecEl.setAttribute("len", "" + vec.length);
		vecEl.addContent(StringUtils.unChopDoubles(vec));
		return vecEl;
	}

	private static double[][] matrixFromDomElement(Element matrixEl) throws ClassifierException {
		try {
			Attribute attr = matrixEl.getAttribute("rows");
			if (attr == null) throw new ClassifierException();
			int nrows = attr.getIntValue();
			if (nrows <= 0) throw new ClassifierException();

			double[][] result = new double[nrows][];

			List<?> rowEls = matrixEl.getChildren("row");
			Iterator<?> iter = rowEls.listIterator();

			// The rows attribute must equal the number of row children, so that result is filled
			// exactly with no null rows.
			if (rowEls.size() != nrows) throw new ClassifierException();

			int j = 0;
			while (iter.hasNext()) {
				Element rowEl = (Element) iter.next();
				result[j++] = vectorFromDomElement(rowEl);
			}
			return result;
		} catch (Exception ex) {
			// Any parse error, including a bad rows value, is reported as this single message.
			throw new ClassifierException("Failed to read matrix");
		}
	}

	private static Element toDomElement(String name, double[][] mat) {
		Element matEl = new Element(name);
		matEl.setAttribute("rows", "" + mat.length);
		for (int j = 0; j < mat.length; j++) {
			matEl.addContent(toDomElement("row", mat[j]));
		}
		return matEl;
	}

	/**
	 * Reads the element's text through StringUtils.chopDoubles, so the vector's length is whatever
	 * that text yields.
	 */
	private static double[] vectorFromDomElement(Element vecEl) {
		String str = vecEl.getText();
		return StringUtils.chopDoubles(str);
	}

	//====================================================
	// for reading feature file
	//====================================================



	static class ClassAndVec {

		/**
		 * One training-file line: the class comes from its head word and the feature values from
		 * its tail words.
		 */
		private int mCls;
		private double[] mVec;
		ClassAndVec(int cls, double[] vec) {
			mCls = cls;
			mVec = vec;
		}
		public ClassAndVec(String line) {
			mCls = StringUtils.intValue(StringUtils.headWord(line));
			mVec = StringUtils.chopDoubles(StringUtils.tailWords(line));
		}
		int getCls() {
			return mCls;
		}
		double[] getVec() {
			return mVec;
		}
	}

	/**
	 * The header line must begin with '#' after trimming, followed by the class count and then the
	 * feature names. An empty or null line fails with a runtime exception instead, which
	 * FeatureData turns into a ClassifTrainException.
	 */
	static class HeaderInfo {
		private int mNumClasses;
		private String[] mFeatureNames;

		HeaderInfo(int numClasses, String[] featureNames) {
			mNumClasses = numClasses;
			mFeatureNames = featureNames;
		}

		public HeaderInfo(String line) throws ClassifierException {
			String header = line.trim();
			if (header.charAt(0) != '#') {
				throw new ClassifierException("Training file does not have a header");
			}
			header = header.substring(1);

			mNumClasses = StringUtils.intValue(StringUtils.headWord(header));
			mFeatureNames = StringUtils.chopWords(StringUtils.tailWords(header));
		}

		public int getNumClasses() {
			return mNumClasses;
		}

		public String[] getFeatureNames() {
			return mFeatureNames;
		}
	}

	/**
	 * Feature vectors grouped into "metaphases". A blank line or a line starting with '%' opens a
	 * new group, and the text after '%' becomes the group's name. mMetaphaseStartIndices holds one
	 * extra final entry, so group i covers indices start[i] up to but not including start[i+1].
	 * Vectors before the first separator belong to no group.
	 */
	static class FeatureData {
		private HeaderInfo mHeader;
		private ClassAndVec[] mClassAndVecs;
		private int[] mMetaphaseStartIndices;
		private String[] mMetaphaseName;

		FeatureData(HeaderInfo h, ClassAndVec[] cav) {
			mHeader = h;
			mClassAndVecs = cav;
		}


		/**
		 * The first pass counts separators and vectors so that the arrays can be sized exactly,
		 * and the second pass fills them. For example, lines "%a", v, v, "%b", v give two groups,
		 * three vectors, starts [0, 2, 3] and names ["a", "b"].
		 */
		FeatureData(Path featureFile) throws ClassifTrainException {
			try {
				String str;
				int numMetaphases = 0;
				int numVecs = 0;

				// First pass - count metaphases and vectors
				try (BufferedReader ts = new BufferedReader(new FileReader(featureFile.toFile()));) {
					mHeader  = new HeaderInfo(ts.readLine());
					while ((str = ts.readLine()) != null) {
						if (str.length() == 0 || str.charAt(0) == '%') {
							numMetaphases++;
						} else {
							numVecs++;
						}
					}
				}
				// Second pass - read data
				try (BufferedReader ts = new BufferedReader(new FileReader(featureFile.toFile()));) {
					// Skips the header, which the first pass already parsed.
					ts.readLine();
					mClassAndVecs = new ClassAndVec[numVecs];
					mMetaphaseStartIndices = new int[numMetaphases+1];
					mMetaphaseName = new String[numMetaphases];

					int metaphaseIndex = 0;
					int classVecIndex = 0;
					while ((str = ts.readLine()) != null) {
						if (str.length() == 0 || str.charAt(0) == '%') {
							mMetaphaseStartIndices[metaphaseIndex] = classVecIndex;
							mMetaphaseName[metaphaseIndex++] = str.length() == 0 ? "" : str.substring(1).trim();
						} else {
							mClassAndVecs[classVecIndex++] = new ClassAndVec(str);
						}
					}
					// Closes the last group with the total vector count, so start[i+1] is valid
					// for every group.
					mMetaphaseStartIndices[metaphaseIndex] = classVecIndex;
					assert metaphaseIndex == numMetaphases;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				throw new ClassifTrainException(ex.toString());
			}
		}

		HeaderInfo getHeader() {
			return mHeader;
		}

		ClassAndVec[] getVecs() {
			return mClassAndVecs;
		}


		/**
		 * With starts [0, 2, 3], leaving out group 0 gives start 0 and end 2, so only the vector
		 * at index 2 is kept.
		 */
		ClassAndVec[] getVecsButLeaveOutOneMetaphase(int metaphaseIxToLeaveOut) {
			int start = mMetaphaseStartIndices[metaphaseIxToLeaveOut];
			int end = mMetaphaseStartIndices[metaphaseIxToLeaveOut+1];
			int len = mClassAndVecs.length - (end - start);
			ClassAndVec[] result = new ClassAndVec[len];
			System.arraycopy(mClassAndVecs, 0, result, 0, start);
			System.arraycopy(mClassAndVecs, end, result, start, mClassAndVecs.length  - end);
			return result;
		}

		ClassAndVec[] getVecsForOneMetaphase(int metaphaseIx) {
			int start = mMetaphaseStartIndices[metaphaseIx];
			int end = mMetaphaseStartIndices[metaphaseIx+1];
			ClassAndVec[] result = new ClassAndVec[end - start];
			System.arraycopy(mClassAndVecs, start, result, 0, end - start);
			return result;
		}

		int getNumMetaphases() {
			// The last entry of the start array only marks an end, so it is not counted as a
			// group.
			return mMetaphaseStartIndices.length - 1;
		}

		String getMetaphaseName(int metaphaseIx) {
			return mMetaphaseName[metaphaseIx];
		}
	}
}
