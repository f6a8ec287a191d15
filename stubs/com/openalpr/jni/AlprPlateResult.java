/* Stand-in for the OpenALPR Java binding's detected plate and its candidate readings: see Alpr. */
package com.openalpr.jni;

import java.util.List;

public class AlprPlateResult
{
	private List<AlprPlate> topNPlates;

	public AlprPlateResult(List<AlprPlate> topNPlates)
	{
		this.topNPlates = topNPlates;
	}

	public List<AlprPlate> getTopNPlates()
	{
		return topNPlates;
	}
}
