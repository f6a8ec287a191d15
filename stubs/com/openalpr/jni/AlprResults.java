/* Stand-in for the OpenALPR Java binding's results of one image: see Alpr. */
package com.openalpr.jni;

import java.util.List;

public class AlprResults
{
	private int imgWidth;
	private int imgHeight;
	private List<AlprPlateResult> plates;

	public AlprResults(int imgWidth, int imgHeight, List<AlprPlateResult> plates)
	{
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		this.plates = plates;
	}

	public int getImgWidth()
	{
		return imgWidth;
	}

	public int getImgHeight()
	{
		return imgHeight;
	}

	public List<AlprPlateResult> getPlates()
	{
		return plates;
	}
}
