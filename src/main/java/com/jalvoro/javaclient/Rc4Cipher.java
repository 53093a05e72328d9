package com.jalvoro.javaclient;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

public class Rc4Cipher
{
  private byte[] state = null;
  private int indexI = 0;
  private int indexJ = 0;
  private byte[] key = null;

  public void setKey(byte[] pkey)
    throws InvalidKeyException
  {
    if (pkey.length != 256)
    {
      throw new InvalidKeyException();
    }

    this.key = new byte[pkey.length];
    System.arraycopy(pkey, 0, this.key, 0, pkey.length);
    initState(this.key);
  }

  public synchronized void process(byte[] Cipher, int CipherStart, int ciphLen, byte[] Plaintext, int PlainTextStart)
    throws ShortBufferException
  {
    if (CipherStart + ciphLen > Cipher.length) {
      throw new ShortBufferException();
    }
    if (PlainTextStart + ciphLen > Plaintext.length) {
      throw new ShortBufferException();
    }
    for (int j = 0; j < ciphLen; j++)
    {
      this.indexI = (1 + this.indexI & 0xFF);
      this.indexJ = (this.indexJ + this.state[this.indexI] & 0xFF);

      byte tmp = this.state[this.indexI];
      this.state[this.indexI] = this.state[this.indexJ];
      this.state[this.indexJ] = tmp;

      int t = this.state[this.indexI] + this.state[this.indexJ] & 0xFF;
      Plaintext[(j + PlainTextStart)] = (byte)(Cipher[(j + CipherStart)] ^ this.state[t]);
    }
  }

  private void initState(byte[] initKey) {
    this.key = initKey;

    this.indexI = 0;
    this.indexJ = 0;

    if (this.state == null) {
      this.state = new byte[256];
    }

    for (int i = 0; i < 256; i++) {
      this.state[i] = (byte)i;
    }

    int index1 = 0;
    int index2 = 0;
    for (int i = 0; i < 256; i++)
    {
      index2 = (this.key[index1] & 0xFF) + this.state[i] + index2 & 0xFF;

      byte valReplace = this.state[i];

      this.state[i] = this.state[index2];
      this.state[index2] = valReplace;

      index1 = (index1 + 1) % this.key.length;
    }
  }
}
