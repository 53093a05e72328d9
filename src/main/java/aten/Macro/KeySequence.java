/*
 * Holds a copy of up to ten key pairs and ten code bytes with their counts; the constructor copies
 * only the first pairCount and codeCount entries, so a count above ten throws.
 */
package aten.Macro;

public class KeySequence
{
	private int[][] keyPairs = new int[10][2];
	private int pairCount = 0;
	private byte[] codes = new byte[10];
	private int codeCount = 0;
	
	public KeySequence(int[][] keyPairs, int pairCount, byte[] codes, int codeCount)
	{
		String clsStopFlag = "CLSSTOPFLAG";
		
		for (int i = 0; i < pairCount; ++i)
		{
			this.keyPairs[i][0] = keyPairs[i][0];
			this.keyPairs[i][1] = keyPairs[i][1];
		}
		this.pairCount = pairCount;
		
		for (int i = 0; i < codeCount; ++i)
			this.codes[i] = codes[i];
		this.codeCount = codeCount;
	}
}
