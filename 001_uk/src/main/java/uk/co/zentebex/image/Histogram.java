package uk.co.zentebex.image;

import uk.co.zentebex.util.Util;

public class Histogram {

	private int[] mData;

	public Histogram(Histogram hist) {
		// A new array, so later changes to either histogram do not affect the other; the caches
		// are copied as well.
		mData = new int[hist.getNumBuckets()];
		for (int i = 0; i < mData.length; i++) {
			mData[i] = hist.GetValue(i);
		}
		mMinBucket = hist.mMinBucket;
		mMaxBucket = hist.mMaxBucket;
		mMinPixelCache = hist.mMinPixelCache;
		mMaxPixelCache = hist.mMaxPixelCache;
		mMinPixelCacheFlag = hist.mMinPixelCacheFlag;
		mMaxPixelCacheFlag = hist.mMaxPixelCacheFlag;
		mPeakBucketIndexCache = hist.mPeakBucketIndexCache;
		mTotalImagePixels = hist.mTotalImagePixels;
	}

	public Histogram(short[] image, int minBucket, int maxBucket, int numBuckets) {
		mData = new int[numBuckets];
		for (int i = 0; i < numBuckets; i++) {
			mData[i] = 0;
		}
		mMinBucket = minBucket;
		mMaxBucket = maxBucket;
		mTotalImagePixels = image.length;
		double bucketWidth = (double)(maxBucket - minBucket + 1) / (double)numBuckets;

		for (int i = 0; i < image.length; i++) {
			int pixel = image[i];
			// A short holds -32768..-1 for 32768..65535, so the unsigned value is restored here.
			if (pixel < 0)
				pixel += 65536; // treat the short as unsigned
			// Values at or outside the limits are clipped into the two end buckets rather than
			// dropped, so the bucket counts always sum to image.length.
			if (pixel <= minBucket) {
				mData[0]++;
			} else if (pixel >= maxBucket) {
				mData[numBuckets - 1]++;
			} else {
				// Round to the nearest bucket, so a value near maxBucket can give numBuckets; e.g.
				// min 0, max 255, 64 buckets gives width 4.0, pixel 10 gives 3.0, so bucket 3, and
				// pixel 254 gives 64, which the clamp below pulls to 63.
				int bucketIndex = (int)(0.5 + (pixel - minBucket) / bucketWidth);
				if (bucketIndex >= numBuckets) {
					bucketIndex = numBuckets - 1; // catch rounding error
				}
				mData[bucketIndex]++;
			}
		}
	}

	public Histogram(int[] image, int minBucket, int maxBucket, int numBuckets) {
		mData = new int[numBuckets];
		for (int i = 0; i < numBuckets; i++) {
			mData[i] = 0;
		}
		mMinBucket = minBucket;
		mMaxBucket = maxBucket;
		mTotalImagePixels = image.length;
		double bucketWidth = (double)(maxBucket - minBucket + 1) / (double)numBuckets;

		for (int i = 0; i < image.length; i++) {
			int pixel = image[i];
			if (pixel < 0)
				pixel += 65536;
			if (pixel <= minBucket) {
				mData[0]++;
			} else if (pixel >= maxBucket) {
				mData[numBuckets - 1]++;
			} else {
				int bucketIndex = (int)(0.5 + (pixel - minBucket) / bucketWidth);
				if (bucketIndex >= numBuckets) {
					bucketIndex = numBuckets - 1; // catch rounding error
				}
				mData[bucketIndex]++;
			}
		}
	}

	public static Histogram newFromPixels(short[] image) {
		int[] minmax = Util.findMinMax(image);

		// One bucket per value between the image's own minimum and maximum, so the width is 1;
		// e.g. min 100, max 110 gives 11 buckets.
		return new Histogram(image, minmax[0], minmax[1], minmax[1] - minmax[0] + 1);

	}


	/**
	 * Returns total number of pixels in the image
	 * @return
	 */
	public int GetTotalPixels() {
		return mTotalImagePixels;
	}

	/**Get the smallest pixel value maintained by this histogram.
	 * The true pixel data may have values outside this range in which case they have been silently clipped.
	 * @return
	 */
	public int GetMinBucket() { return mMinBucket; }

	/**Get the largest pixel value maintained by this histogram.
	 * The true pixel data may have values outside this range in which case they have been silently clipped.
	 * @return
	 */
	public int GetMaxBucket() { return mMaxBucket; }

	public int GetBucketIndexForPixelValue(int pixel) {
		int numBuckets = mData.length;
		if (pixel <= mMinBucket)
			return 0;
		else if (pixel >= mMaxBucket)
			return  numBuckets - 1;
		else {
			double bucketWidth = (double)(mMaxBucket - mMinBucket + 1) / (double)numBuckets;
			int bucketIndex = (int) Math.round((pixel - mMinBucket) / bucketWidth);
			return (bucketIndex < numBuckets) ? bucketIndex : (numBuckets - 1); // catch any rounding errors
		}
	}


	/**
	 * Returns total number of pixels below given threshold
	 * @param bucketindex
	 * @return
	 */
	public int GetNumberBelow(int bucketindex) {
		int tally  = 0;
		// Inclusive of bucketindex; GetNumberAbove also includes it, so the two counts overlap by
		// that bucket.
		for (int i = 0; i <= bucketindex; i++) {
			tally += mData[i];
		}
		return tally;
	}

	/**
	 * Returns fraction of pixels below given threshold, in range [0..1]
	 * @param bucketindex
	 * @return
	 */
	public double GetFractionBelow(int bucketindex) {
		// With no pixels this is 0/0 in double arithmetic and yields NaN rather than throwing.
		return (double) GetNumberBelow(bucketindex) / (double) GetTotalPixels();
	}

	/**
	 * Returns total number of pixels above given threshold
	 * @param bucketindex
	 * @return
	 */
	public int GetNumberAbove(int bucketindex) {
		int tally  = 0;
		for (int i = bucketindex; i < mData.length; i++) {
			tally += mData[i];
		}
		return tally;
	}

	/**
	 * Returns fraction of pixels above given threshold, in range [0..1]
	 * @param bucketindex
	 * @return
	 */
	public double GetFractionAbove(int bucketindex) {
		return (double) GetNumberAbove(bucketindex) / (double) GetTotalPixels();
	}

	private int FindMaxBucketIndex() {
		if (mData != null) {
			int maxBucketIndex = 0;
			for (int i = 1; i < mData.length; i++) {
				// Strict comparison keeps the first of equal peaks.
				if (mData[i] > mData[maxBucketIndex])
					maxBucketIndex = i;
			}
			return maxBucketIndex;
		}
		return 0;
	}

	private int findMinPixel(boolean exclude_zero) {
		if (mData != null) {
			double range = GetMaxBucket() - GetMinBucket() + 1;
			double size = getNumBuckets();
			// With the flag set bucket 0 is skipped, since it also holds every value clipped at
			// minBucket.
			for (int i = exclude_zero ? 1 : 0; i < mData.length; i++) {
				if (mData[i] > 0) {
					return GetMinBucket() + (int)Math.round((double)i * range / size);
				}
			}
		}
		return 0;
	}

	private int findMaxPixel(boolean exclude_fullscale) {
		if (mData != null) {
			double range = GetMaxBucket() - GetMinBucket() + 1;
			// With the flag set the top bucket is skipped, since it also holds every value clipped
			// at maxBucket.
			int top = mData.length - (exclude_fullscale ? 2 : 1);
			for (int i = top; i >= 0; i--) {
				if (mData[i] > 0) {
					return GetMinBucket() + (int)Math.round((double)i * range / (double)getNumBuckets());
				}
			}
		}
		return 0;
	}

	private int BucketIndexToPixel(int index) {
		int range = GetMaxBucket() - GetMinBucket() + 1;
		assert getNumBuckets() > 0;
		// Returns the value at the bucket's start, so the round trip is approximate; with range
		// 256 and 64 buckets, pixel 10 maps to bucket 3 and bucket 3 maps back to 12.
		return GetMinBucket() + (int) Math.round((double)(index * range) / (double)getNumBuckets());
	}

	/**
	 * returns pixel value at given % percentile (percent is in range 0-100)
	 * @param percent
	 * @return
	 */
	public int GetPercentilePixel(double percent) {
		assert (percent >= 0) && (percent <= 100);
		int sum= 0;
		// Truncated, so percent 0 gives 0 and returns the first bucket even when it is empty.
		int required = (int) ((double) GetTotalPixels() * percent / 100.0);

		for (int i = 0; i < mData.length; i++) {
			sum += mData[i];
			if (sum >= required) {
				return BucketIndexToPixel(i);
			}
		}
		assert false; // shouldnt get to here
		// Reached only if required exceeds the bucket total, as for percent above 100 with
		// assertions off.
		return -1;
	}

	/**
	 * Returns human readable percentile that given pixel value lies in, for example 99.2%
	 * Note -- this is not the same as finding the pixel between the minimum and maximum at a linear portion of that range.
	 * As things stand there can be some round off error in the findign of the percentile.
	 * @param pixel
	 * @return
	 */
	public double GetPixelAtPercentile(int pixel) {
		int index = GetBucketIndexForPixelValue(pixel);
		// fraction below given threshold converted to percent
		return GetFractionBelow(index) * 100.0;
	}


	/**
	 * Returns total size of this histogram (doesnt represent any one value)
	 * @return
	 */
	public int getNumBuckets() {
		return mData.length;
	}


	/**
	 * Returns value of given bucket
	 * @param index
	 * @return
	 */
	public int GetValue(int index) {
		return mData[index];
	}

	public int GetCountForPixel(int pixel) {
		int index = GetBucketIndexForPixelValue(pixel);
		return mData[index];
	}

	/**
	 * Returns the index of the most populated bucket
	 * (NB if multiple buckets have same peak value only the first of them will be returned)
	 * @return
	 */
	public int GetPeakIndex() {
		if (mData != null) {
			// -1 marks "not yet computed"; real indexes and pixel values are never negative.
			if (mPeakBucketIndexCache < 0) {
				mPeakBucketIndexCache = FindMaxBucketIndex();
			}
			return mPeakBucketIndexCache;
		}
		return 0;
	}

	public int GetPeakValue() {
		return mData[GetPeakIndex()];
	}

	public int getMinPixel(boolean exclude_zero) {
		if (mMinPixelCache < 0 || mMinPixelCacheFlag != exclude_zero) {
			mMinPixelCache = findMinPixel(exclude_zero);
			mMinPixelCacheFlag = exclude_zero;
		}
		return mMinPixelCache;
	}

	public int getMaxPixel(boolean exclude_fullscale) {
		if (mMaxPixelCache < 0 || mMaxPixelCacheFlag != exclude_fullscale) {
			mMaxPixelCache = findMaxPixel(exclude_fullscale);
			mMaxPixelCacheFlag = exclude_fullscale;
		}
		return mMaxPixelCache;
	}

	/*
	 *FractionBelow is between 0 and 1
	 */
	public int getPixelWithFractionBelow(double frac) {
		assert frac >= 0 && frac <= 1;
		int sum= 0;
		int required = (int)Math.round((double)GetTotalPixels() * frac);

		for (int i = 0; i < mData.length; i++) {
			sum += mData[i];
			if (sum >= required)
				return BucketIndexToPixel(i);	// found pixel with the required fraction below
		}
		assert false; // can never reach here
		return -1;
	}

	/*
	 *FractionAbove is between 0 and 1
	 */
	public int getPixelWithFractionAbove(double frac) {
		assert frac >= 0 && frac <= 1;
		int sum= 0;
		int required = (int)Math.round((double)GetTotalPixels() * frac);

		// Scans down from the top bucket so the sum counts pixels from the high end.
		for (int i = mData.length - 1; i >= 0; i--) {
			sum += mData[i];
			if (sum >= required)
				return BucketIndexToPixel(i);	// found pixel with the required fraction above
		}
		assert false; // can never reach here
		return -1;
	}



	/**
	 * Every constructor overwrites these defaults.
	 */
	private int mMaxBucket = 0;
	private int mMinBucket = 255;
    private int mTotalImagePixels;
    private int mPeakBucketIndexCache = -1;
    private int mMinPixelCache = -1;
    private int mMaxPixelCache = -1;
    private boolean mMinPixelCacheFlag;
    private boolean mMaxPixelCacheFlag;
}
