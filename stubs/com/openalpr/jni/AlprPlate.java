/* Stand-in for the OpenALPR Java binding's candidate reading of a plate: see Alpr. */
package com.openalpr.jni;

public class AlprPlate
{
	private String characters;
	private float overallConfidence;
	private boolean matchesTemplate;

	public AlprPlate(String characters, float overallConfidence, boolean matchesTemplate)
	{
		this.characters = characters;
		this.overallConfidence = overallConfidence;
		this.matchesTemplate = matchesTemplate;
	}

	public String getCharacters()
	{
		return characters;
	}

	public float getOverallConfidence()
	{
		return overallConfidence;
	}

	public boolean isMatchesTemplate()
	{
		return matchesTemplate;
	}
}
