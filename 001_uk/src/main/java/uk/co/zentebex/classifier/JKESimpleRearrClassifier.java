package uk.co.zentebex.classifier;

import java.util.logging.Level;
import java.util.logging.Logger;

// A simple rearranged classifier
// Basically chooses the class for each unmatched chromsome with best evidence (and then next etc.)
// until a maximum of roughly 1/(NumClasses-1) of the original chromosomes get each NORMAL class

// Worry about: 
//   * minimum number of each class or further extensions later.
//   * allowance for class 21's when reconstructing
// Maybe: Marking of final result (sex chromosomes...)
// ALSO keep track of rearrangements - generate XML from it


public class JKESimpleRearrClassifier {

  /**
   * Logger name is the fully qualified class name, so logging levels can be set per class.
   */
  private static final String CLASS_NAME = JKESimpleRearrClassifier.class.getName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);

  private int m_numClasses;
  private int m_numChromosomes;
  
  /**
   * Indexed [chromosome][class]; class column 0 is never used, classes run 1..m_numClasses.
   */
  private double m_logLikelihoods[][];
  private int m_classTargetCount[];
  private int m_currentClassCount[];
  private int m_countWithOtherClass[];
  /**
   * 0 means not yet allocated; a negative value means the class was chosen with the chromosome
   * inverted.
   */
  private int m_finalClass[];

  //Constructor for the class
  public JKESimpleRearrClassifier(int nChr, double allLogLiks[][], boolean isInverted[][])
  {
    logger.finer("1");
    
    int i;
    m_numChromosomes = nChr;
    // Column 0 of each row is unused, so the class count is one less than the row length.
    m_numClasses = allLogLiks[0].length-1;
    Object args[] = {Integer.valueOf(m_numChromosomes), Integer.valueOf(m_numClasses)};
    logger.log(Level.FINE, "Constrained rearrangement classifier... {0} chromosomes, {1} classes", args);
    
    m_logLikelihoods = new double[m_numChromosomes][];
    for(i=0; i<m_numChromosomes; i++) {
        m_logLikelihoods[i] = new double[m_numClasses+1];
        for(int j=0; j<=m_numClasses; j++)
            m_logLikelihoods[i][j] = allLogLiks[i][j];
    }
    logger.finer("2");
    
    m_countWithOtherClass = new int[m_numClasses+1];
    // Classes with -1 have no partner; the last two classes are paired so that together they share
    // one target count.
    for(int j=1; j<m_numClasses-1; j++)
        m_countWithOtherClass[j] = -1;
    m_countWithOtherClass[ m_numClasses-1 ] = m_numClasses;
    m_countWithOtherClass[ m_numClasses ] = m_numClasses-1;
    
    logger.finer("3");
    
    // Maximum number of each chromosome (count is 1 less twice because of Y and X chromosome types)
    // (+(NumClasses-1)/2 is to round the counts to the nearest whole number)
    int maxClassCount = (m_numChromosomes+(m_numClasses-1)/2)/(m_numClasses-1);
    int allowedCount = 0;
    m_classTargetCount = new int[m_numClasses+1];
    m_currentClassCount = new int[m_numClasses+1];
    for(int j=1; j<=m_numClasses; j++) {
        m_classTargetCount[j] = maxClassCount;
        m_currentClassCount[j] = 0;
        allowedCount += maxClassCount;
    }
    logger.finer("4");
    // One class's worth of slots is removed because the paired last two classes share one target.
    // E.g. 24 classes with a maximum of 2 gives 48 - 2 = 46 slots.
    allowedCount -= maxClassCount;    // ITS and X/Y problem again...
    Object arg[] = {Integer.valueOf(allowedCount)};
    logger.log(Level.FINE, "{0} slots initially available", arg);
    int unallocated = m_numChromosomes;
    int totalRemain = allowedCount;
    int currentBestChr = 0;
    int currentBestCl = 1;

    m_finalClass = new int[m_numChromosomes];
    for(i=0; i<m_numChromosomes; i++)
      m_finalClass[i] = 0;

    logger.finer("5");
    // Each pass either allocates one chromosome or rules out one chromosome/class pair.
    while(unallocated > 0 && totalRemain > 0) {
      // Look for best unallocated chromosome/class likelihood
      double currentBest = -1.0e300;
      currentBestChr = -1;
      for(i=0; i<m_numChromosomes; i++) {
        if(m_finalClass[i] == 0) {
          for(int j=1; j<=m_numClasses; j++) {
            if(m_logLikelihoods[i][j] > currentBest) {
              currentBest = m_logLikelihoods[i][j];
              currentBestChr = i;
              currentBestCl = j;
            }
          }
        }
      }
      if(currentBestChr < 0)
        break;
      logger.finer("51");
      // For a paired class, chromosomes already placed in its partner count against the same
      // target.
      int countInPlaceWhichConflicts = m_currentClassCount[currentBestCl];
      if(m_countWithOtherClass[currentBestCl] > 0)
        countInPlaceWhichConflicts += m_currentClassCount[m_countWithOtherClass[currentBestCl]];
      if(countInPlaceWhichConflicts < m_classTargetCount[currentBestCl]) {
        if(isInverted[currentBestChr][currentBestCl])
        {
          m_finalClass[currentBestChr] = -currentBestCl; 
        }
        else
        {
          m_finalClass[currentBestChr] = currentBestCl; 
        }
        Object args1[] = {Integer.valueOf(currentBestChr), Integer.valueOf(m_finalClass[currentBestChr])};
        logger.log(Level.FINE, "---Allocate chromosome {0} to class, {1} classes", args1);
        m_currentClassCount[currentBestCl]++;
        unallocated--;
        totalRemain--;
      } else {
        Object arg2[] = {Integer.valueOf(currentBestChr), Integer.valueOf(currentBestCl)};
        logger.log(Level.FINE, "     Chromosome {0}: disallow class {1} classes", arg2);
        // Below the -1.0e300 search floor, so this pair is never picked again.
        m_logLikelihoods[currentBestChr][currentBestCl] = -1.1e300;
      }
    }
    logger.finer("6");
    // Fill up the rest of the chromosomes if necessary (e.g. if there was a rounding-down of some
    // of the maximum counts, or the last chromosome/chromosomes could only be a certain class but all
    // had already been taken)
    if(unallocated > 0){
      for(i=0; i<m_numChromosomes; i++) {
        if(m_finalClass[i] == 0) {
          double currentBest = -1.0e300;
          currentBestCl = 0;
          for(int j=1; j<=m_numClasses; j++)
          {
            // Uses the original likelihoods, so pairs ruled out above and full targets are ignored
            // here.
            if(allLogLiks[i][j] > currentBest)
            {
              currentBest = allLogLiks[i][j];
              currentBestCl = j;
            }
          }
          if(currentBestCl == 0)
            continue;
          if(isInverted[i][currentBestCl])
          {
            m_finalClass[i] = -currentBestCl; 
          }
          else
          {
            m_finalClass[i] = currentBestCl; 
          }
          logger.log(Level.FINE, "-++Allocate chromosome {0}: to class {1}", new Object[]{Integer.valueOf(i), Integer.valueOf(m_finalClass[i])});
          unallocated--;
        }
      }
    }
    logger.finer("7");
  }
  
  /**
   * Signed class for chromosome c: negative means inverted, 0 only if it was never allocated.
   */
  public int rearrangedClass(int c) { return m_finalClass[c]; }
}
