/*
 * Stand-in for the outside speech library's Converter, which no registry serves. It turns each
 * word of its arguments into a phoneme word, one phoneme a letter, and has Talker say it.
 */
package com.lotontech.speech;

public class Converter
{
	public static void main(String[] args) throws Exception
	{
		Talker talker = new Talker();
		for (int i = 0; i < args.length; i++)
		{
			String[] words = args[i].trim().toLowerCase().split("\\s+");
			for (int j = 0; j < words.length; j++)
			{
				String phonemeWord = String.join("|", words[j].split(""));
				System.out.println(words[j] + " -> " + phonemeWord);
				talker.sayPhoneWord(phonemeWord);
			}
		}
	}
}
