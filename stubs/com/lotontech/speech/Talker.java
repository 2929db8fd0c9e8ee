/*
 * Stand-in for the outside speech library's Talker, which no registry serves. It says a phoneme
 * word by playing a short generated tone for each '|'-separated phoneme on the default
 * javax.sound line; it does not synthesize speech.
 */
package com.lotontech.speech;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class Talker
{
	private static final float RATE = 8000f;

	public void sayPhoneWord(String word) throws Exception
	{
		AudioFormat format = new AudioFormat(RATE, 8, 1, true, false);
		SourceDataLine line = AudioSystem.getSourceDataLine(format);
		line.open(format);
		line.start();
		String[] phonemes = word.split("\\|");
		for (int i = 0; i < phonemes.length; i++)
		{
			// 100 ms a phoneme, its pitch taken from the phoneme's letters
			double hz = 200 + Math.abs(phonemes[i].hashCode()) % 600;
			byte[] tone = new byte[(int) RATE / 10];
			for (int j = 0; j < tone.length; j++)
				tone[j] = (byte) (60 * Math.sin(2 * Math.PI * hz * j / RATE));
			line.write(tone, 0, tone.length);
		}
		line.drain();
		line.close();
	}
}
