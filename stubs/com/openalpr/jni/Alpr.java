/*
 * Stand-in for the OpenALPR Java binding, whose native library no registry here serves. It reads
 * words with Debian's tesseract-ocr and treats each word as one plate. The config file is not read.
 */
package com.openalpr.jni;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class Alpr
{
	private String country;
	private String configFile;
	private String runtimeDataDir;
	private int topN = 10;
	private String defaultRegion = "";

	public Alpr(String country, String configFile, String runtimeDataDir)
	{
		this.country = country;
		this.configFile = configFile;
		this.runtimeDataDir = runtimeDataDir;
	}

	public void setTopN(int topN)
	{
		this.topN = topN;
	}

	public void setDefaultRegion(String region)
	{
		this.defaultRegion = region;
	}

	/** Nothing stays open between calls, so there is nothing to release. */
	public void unload()
	{
	}

	public AlprResults recognize(byte[] imageData) throws AlprException
	{
		List<AlprPlateResult> plates = new ArrayList<>();
		BufferedImage image;
		try
		{
			image = ImageIO.read(new ByteArrayInputStream(imageData));
		}
		catch (IOException e)
		{
			image = null;
		}
		if (image == null)
		{
			return new AlprResults(0, 0, plates);
		}
		List<Pattern> templates = templates();
		// tesseract's tsv: level 5 rows are words, column 10 the confidence, column 11 the text
		for (String line : tesseract(imageData).split("\n"))
		{
			String[] cols = line.split("\t");
			if (cols.length < 12 || !cols[0].equals("5"))
			{
				continue;
			}
			String characters = cols[11].replaceAll("[^\\p{Alnum}]", "").toUpperCase();
			if (characters.isEmpty())
			{
				continue;
			}
			boolean fits = templates.stream().anyMatch(t -> t.matcher(characters).matches());
			List<AlprPlate> candidates = new ArrayList<>();
			candidates.add(new AlprPlate(characters, Float.parseFloat(cols[10]), fits));
			// Each word becomes a plate with exactly one candidate reading, whereas OpenALPR
			// returns up to topN candidate readings per plate.
			plates.add(new AlprPlateResult(candidates.subList(0, Math.min(topN, candidates.size()))));
		}
		return new AlprResults(image.getWidth(), image.getHeight(), plates);
	}

	private String tesseract(byte[] imageData) throws AlprException
	{
		try
		{
			Process p = new ProcessBuilder("tesseract", "stdin", "stdout", "--psm", "6", "tsv")
				.redirectError(Redirect.DISCARD).start();
			try (OutputStream in = p.getOutputStream())
			{
				in.write(imageData);
			}
			String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
			{
				throw new AlprException("tesseract failed with exit code " + p.exitValue());
			}
			return tsv;
		}
		catch (IOException | InterruptedException e)
		{
			throw new AlprException("tesseract could not be run: " + e.getMessage());
		}
	}

	/** Patterns of the default region in runtime_data/postprocess/<country>.patterns: @ a letter, # a digit. */
	private List<Pattern> templates() throws AlprException
	{
		List<Pattern> templates = new ArrayList<>();
		Path file = Paths.get(runtimeDataDir, "postprocess", country + ".patterns");
		if (!Files.isRegularFile(file))
		{
			return templates;
		}
		try
		{
			for (String line : Files.readAllLines(file))
			{
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 2 && parts[0].equalsIgnoreCase(defaultRegion))
				{
					StringBuilder regex = new StringBuilder();
					for (char c : parts[1].toCharArray())
					{
						regex.append(c == '@' ? "[A-Z]" : c == '#' ? "[0-9]" : Pattern.quote(String.valueOf(c)));
					}
					templates.add(Pattern.compile(regex.toString()));
				}
			}
		}
		catch (IOException e)
		{
			throw new AlprException("cannot read " + file + ": " + e.getMessage());
		}
		return templates;
	}
}
