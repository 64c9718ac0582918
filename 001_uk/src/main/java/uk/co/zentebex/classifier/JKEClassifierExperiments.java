/*
 * Runs leave-one-out evaluations of JKEMVGClassifier on a feature file: for each metaphase in
 * turn, a classifier is built from every other metaphase's vectors and tested on the held-out one,
 * and the totals are printed to the given stream as counts and percentages. The test vectors must
 * come in consecutive pairs, the second carrying the negated class of the first, and both
 * experiments throw ClassifierException when that pairing is broken. The first experiment compares
 * plain maximum-likelihood classification with pairwise classification that also chooses an
 * orientation; the second adds JKESimpleRearrClassifier, which reassigns classes using the
 * likelihoods of all chromosomes of one metaphase, and investigateStein repeats it over a range of
 * weights.
 */
package uk.co.zentebex.classifier;

import java.io.PrintStream;
import java.nio.file.Path;
import java.text.NumberFormat;

/** Static methods for classifier experiments, i.e. to investigate classifier performance. */

public class JKEClassifierExperiments {
	public static void leaveOneOutWithInversionExperiment(Path testFeatsFile, PrintStream out) throws ClassifierException {
		out.println("Reaading feature data...");

		JKEMVGClassifier.FeatureData featData = new JKEMVGClassifier.FeatureData(testFeatsFile);

		int numMets = featData.getNumMetaphases();
		out.println("There are " + numMets + " metaphases");
		// With fewer than two metaphases, leaving one out would leave no other metaphase to train
		// on.
		if (numMets < 2) {
			throw new ClassifierException("Need at least 2 metaphases");
		}

		int count = 0;
		int correctCount = 0;
		int correctWithInvCount = 0;
		int correctOrientationCount = 0;
		for (int m = 0; m < numMets; m++) {
			// For each metaphase: get vectors but for one metaphase, then train on all the rest.
			JKEMVGClassifier.ClassAndVec[] trainingVecs = featData.getVecsButLeaveOutOneMetaphase(m);
			JKEMVGClassifier.ClassAndVec[] testVecs = featData.getVecsForOneMetaphase(m);
			JKEMVGClassifier.FeatureData trainingData = new JKEMVGClassifier.FeatureData(featData.getHeader(), trainingVecs);
			// The 0.5 matches the default weight that the two-argument rearrangement experiment
			// passes as the same constructor argument.
			JKEMVGClassifier classifier = new JKEMVGClassifier(trainingData, "DUMMY", 0.5);

			// Steps two vectors at a time, one pair per chromosome; an odd-length array would make
			// testVecs[i + 1] throw ArrayIndexOutOfBoundsException.
			for (int i = 0; i < testVecs.length; i += 2) {
				count++;
				int trueClassA = testVecs[i].getCls();
				int trueClassB = testVecs[i + 1].getCls();
				if (trueClassA != -trueClassB) {
					throw new ClassifierException("Classes " + trueClassA + trueClassB + " are not in paired as expected");
				}
				double[] fvecA = testVecs[i].getVec();
				double[] fvecB = testVecs[i + 1].getVec();
				int assignedClass = classifier.classifyByMaxLiklihood(fvecA);
				// Absolute values are compared so the sign of the result is ignored: a true class
				// of 5 with an assigned class of -5 still counts as correct here.
				boolean correct = Math.abs(trueClassA) == Math.abs(assignedClass);
				if (correct) {
					correctCount++;
				}
				int assignedClassWithInv = classifier.classifyPair(fvecA, fvecB);
				boolean correctWithInv = Math.abs(trueClassA) == Math.abs(assignedClassWithInv);
				if (correctWithInv) {
					correctWithInvCount++;
				}
				// Counts a positive result as the right orientation whether or not the class
				// itself is right.
				if (assignedClassWithInv > 0) {
					correctOrientationCount++;
				}
			}
			out.println("Done metaphase " + m);
		}

		NumberFormat fm = NumberFormat.getInstance();
		fm.setMaximumFractionDigits(2);
		// Percentages use float division, so 45 correct out of 60 gives 75; if no pairs were
		// tested, count is zero and all three print as NaN.
		float correctPC = (float) correctCount * 100 / (float) count;
		float correctWithInvPC = (float) correctWithInvCount * 100 / (float) count;
		float correctOrientationPC = (float) correctOrientationCount * 100 / (float) count;

		out.println("Leave-one-out results:");
		out.println("Total number of chromosomes:      " + count);
		out.println("Correct with orientation given:   " + correctCount + " (" + fm.format(correctPC) + "%)");
		out.println("Correct with orientation unknown: " + correctWithInvCount + " (" + fm.format(correctWithInvPC) + "%)");
		out.println("Orientation determined correctly: " + correctOrientationCount + " (" + fm.format(correctOrientationPC) + "%)");
	}

	public static void investigateStein(Path testFeatsFile, PrintStream out) throws ClassifierException {
		// Adding 0.1 in double reaches 0.9999999999999999 after ten steps, so eleven runs happen,
		// and the printed weights carry rounding such as 0.30000000000000004.
		for(double stein = 0; stein <= 1.0; stein += 0.1) {
			leaveOneOutWithInversionAndRearrangementExperiment(testFeatsFile, out, stein);
		}
	}

	public static void leaveOneOutWithInversionAndRearrangementExperiment(Path testFeatsFile, PrintStream out) throws ClassifierException {
		leaveOneOutWithInversionAndRearrangementExperiment(testFeatsFile, out, 0.5);
	}

	/**
	 * The feature file is read again on every call, so each weight in investigateStein repeats the
	 * full read.
	 */
	public static void leaveOneOutWithInversionAndRearrangementExperiment(Path testFeatsFile, PrintStream out, double steinWeight) throws ClassifierException {
		out.println("Reaading feature data...");
		out.println("Leave-one-out results:\n");

		JKEMVGClassifier.FeatureData featData = new JKEMVGClassifier.FeatureData(testFeatsFile);

		int numMets = featData.getNumMetaphases();
		if (numMets < 2) {
			throw new ClassifierException("Need at least 2 metaphases");
		}

		int count = 0;
		// Numbers that were correctly classified
		int correctCount = 0;	// Correct with orientation given
		int correctRearrangedCount = 0; // Correct after rearrangement, with orientation not given

		// For statistics
		int correctWithInvCount = 0;
		int correctOrientationCount = 0;

		// Numbers of metaphases in this set with more than 2 chromosomes
		int numGoodMetaphases = 0;

		out.println("<#chroms> <#wrong no rear.> <#wrong with rear.> <meta.name>\n");

		for (int m = 0; m < numMets; m++) {
			// For each metaphase: get vectors but for one metaphase, then train on all the rest.
			JKEMVGClassifier.ClassAndVec[] trainingVecs = featData.getVecsButLeaveOutOneMetaphase(m);
			JKEMVGClassifier.ClassAndVec[] testVecs = featData.getVecsForOneMetaphase(m);
			// Only checked when assertions are enabled with -ea; otherwise a split that loses or
			// duplicates vectors goes unnoticed.
			assert trainingVecs.length + testVecs.length == featData.getVecs().length;

			JKEMVGClassifier.FeatureData trainingData = new JKEMVGClassifier.FeatureData(featData.getHeader(), trainingVecs);
			JKEMVGClassifier classifier = new JKEMVGClassifier(trainingData, "DUMMY", steinWeight);

			// Each chromosome contributes two vectors, one per orientation, so this halves the
			// vector count.
			int numChromosomesInMetaphase = testVecs.length / 2;

			// Only metaphases with more than 2 chromosomes are used
			if (numChromosomesInMetaphase > 2) {
				numGoodMetaphases++;

				double[][] allLogLikelihoodsMax = new double[numChromosomesInMetaphase][];
				boolean[][] allMaxIsInverted = new boolean[numChromosomesInMetaphase][];

				// Calculate likelihood data
				for (int i = 0; i < numChromosomesInMetaphase; i++) {
					int trueClassA = testVecs[2*i].getCls();
					int trueClassB = testVecs[2*i + 1].getCls();
					if (trueClassA != -trueClassB) {
						throw new ClassifierException("Classes " + trueClassA + trueClassB + " are not in paired as expected");
					}
					double[] logLikelihoodsA = classifier.logLikelihoods(testVecs[2*i].getVec());
					double[] logLikelihoodsB = classifier.logLikelihoods(testVecs[2*i + 1].getVec());

					// Element 0 of the likelihood array is unused, so classes run from 1 to length
					// - 1.
					int numClasses = logLikelihoodsA.length - 1;
					double[] logLikelihoodsMax = new double[numClasses + 1];
					boolean[] maxIsInverted = new boolean[numClasses + 1];

					// For each class keep whichever orientation fits better; with A at -3.2 and B
					// at -2.7 the maximum is -2.7 and maxIsInverted is true, and ties also go to
					// B.
					for (int c = 1; c <= numClasses; c++) {
						if (logLikelihoodsA[c] > logLikelihoodsB[c]) {
							logLikelihoodsMax[c] = logLikelihoodsA[c];
							maxIsInverted[c] = false;	// Non-inverted looks more like desired class
						} else {
							logLikelihoodsMax[c] = logLikelihoodsB[c];
							maxIsInverted[c] = true;	// Inverted looks more like desired class
						}
					}
					allLogLikelihoodsMax[i] = logLikelihoodsMax;
					allMaxIsInverted[i] = maxIsInverted;
				} // end of likelihood calculations

				// Object to do the rearrangement
				JKESimpleRearrClassifier theRearrangement = new JKESimpleRearrClassifier(numChromosomesInMetaphase, allLogLikelihoodsMax, allMaxIsInverted);

				// Reporting stuff
				int thisMetaWrong = 0;
				// Per-metaphase error counts, printed in the table row below and then reset for
				// the next metaphase.
				int thisMetaWrongAfterRear = 0;

				for (int i = 0; i < numChromosomesInMetaphase; i++) {
					count++;
					// Get true class and feature vectors
					int trueClass = testVecs[2*i].getCls();
					// The pairing is checked again here, so a bad pair is caught even if the first
					// loop's check were removed.
					if (testVecs[2*i + 1].getCls() != -trueClass) {
						throw new ClassifierException("Classes are not paired as expected");
					}
					double[] fvecA = testVecs[2*i].getVec();
					double[] fvecB = testVecs[2*i + 1].getVec();

					// Classify using the given orientation
					int assignedClass = classifier.classifyByMaxLiklihood(fvecA);
					// Unlike the first experiment, the true class is not passed through Math.abs,
					// so a pair whose first vector carries the negative class can never count as
					// correct.
					boolean correct = trueClass == Math.abs(assignedClass);
					if (correct) {
						correctCount++;
					}

					// Classify accounting for inversions, without rearrangement
					int assignedClassWithInv = classifier.classifyPair(fvecA, fvecB);
					// A wrong result here also feeds the metaphase's "wrong without rearrangement"
					// column.
					boolean correctWithInv = trueClass == Math.abs(assignedClassWithInv);
					if (correctWithInv) {
						correctWithInvCount++;
					} else {
						thisMetaWrong++;
					}
					if (assignedClassWithInv > 0) {
						correctOrientationCount++;
					}

					// Classify accounting for inversions, and for rearrangements
					int assignedClassUsingRearrangement = theRearrangement.rearrangedClass(i);
					// The rearranged result is compared by absolute value, so only the class, not
					// its sign, decides correctness.
					boolean correctUsingRearrangement = trueClass == Math.abs(assignedClassUsingRearrangement);
					if (correctUsingRearrangement) {
						correctRearrangedCount++;
					} else {
						thisMetaWrongAfterRear++;
					}
				}	// end of for i (looping through chromosomes)

				// Reporting
				out.println(numChromosomesInMetaphase + "    " + thisMetaWrong + "    " + thisMetaWrongAfterRear
						+ "    " + featData.getMetaphaseName(m));
			}
		} // end of for m (looping through metaphases)

		// Statistics, reporting, etc
		NumberFormat fm = NumberFormat.getInstance();
		fm.setMaximumFractionDigits(2);
		// All percentages are over chromosomes from metaphases with more than two chromosomes, not
		// over every vector in the file.
		float correctPC = (float) correctCount * 100 / (float) count;
		float correctWithInvPC = (float) correctWithInvCount * 100 / (float) count;
		float correctOrientationPC = (float) correctOrientationCount * 100 / (float) count;
		float correctRearrangedPC = (float) correctRearrangedCount * 100 / (float) count;

		// The weight heads each block so that the repeated runs from investigateStein can be told
		// apart.
		out.println("-----stein= " + steinWeight);
		out.println("Total number of chromosomes:      " + count + " from " + numGoodMetaphases + " metaphases");
		out.println("Correct with orientation given:   " + correctCount + " (" + fm.format(correctPC) + "%)");
		out.println("Correct with orientation unknown: " + correctWithInvCount + " (" + fm.format(correctWithInvPC) + "%)");
		out.println("Orientation determined correctly: " + correctOrientationCount + " (" + fm.format(correctOrientationPC) + "%)");
		out.println("Correct using Man. Rearrangement: " + correctRearrangedCount + " (" + fm.format(correctRearrangedPC) + "%)");
	}
}
