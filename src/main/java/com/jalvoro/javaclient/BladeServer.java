/*
 * Recognises typed key sequences and builds key-event batches for a KNProductImp target.
 * parseSequences turns comma-separated digit strings into Callback objects, each listing a press
 * and a release for every digit's key code. matchSequence advances each sequence's position as
 * matching events arrive and reports when one completes. notifyKey puts the first sequence in
 * front of a number's key events and submits the batch. The singleton's sequence list is shared,
 * so parseSequences must run before the other two methods.
 */
package com.jalvoro.javaclient;

import com.jalvoro.javaclient.product.session.KNProductImp;

import java.awt.event.KeyEvent;
import java.util.Vector;

public class BladeServer
{
    /**
     * Digit i in a sequence string selects keySequence[i], so only the digits 0 to 6 are valid.
     */
    final int[] keySequence = {144,145,20,154,17,16,18};

    private static BladeServer instance = new BladeServer();
    Vector sequences = new Vector();

     /**
      * Batches are submitted only when this is a KNProductImp. With any other object, or null,
      * notifyKey builds the batch and drops it.
      */
     Object target;

    public static BladeServer getInstance ()
    {
        return instance;
    }

    public void setTarget (Object obj)
    {
        target = obj;
    }

    /**
     * Each call replaces all earlier sequences. "151, 111" splits on commas and is trimmed into
     * "151" and "111", and each gives six events.
     */
    public void parseSequences (String input)
    {
        sequences.clear();
        if (null == input)
        {
            return;
        }
        String[] arr = input.split(",");
        if (null == arr)
        {
            return;
        }
        for (int i=0; i < arr.length; i++)
        {
            Callback callback = buildSequence(arr[i].trim());
            if (null != callback)
            {
                sequences.add(callback);
            }
        }
    }

    public void notifyKey (int key)
    {
        // sequences must hold at least one entry, because buildNumberSequence takes the first one
        // as its prefix.
        Callback callback = buildNumberSequence(key);
        if (this.target instanceof KNProductImp)
        {
            ((KNProductImp)target).submitBatch(callback);
        }
    }

     public boolean matchSequence(int type,int key)
     {

         // 0 and 1 map to pressed and released; any other value is taken to be an AWT event id
         // already.
         if (type == 0)
         {
             type = KeyEvent.KEY_PRESSED;
         }
         else if (type == 1)
         {
             type = KeyEvent.KEY_RELEASED;
         }
         int size = sequences.size();
         boolean matched = false;
         boolean found = false;

         for (int i=0; i < size; i++)
         {
             Callback sequence = (Callback) sequences.get(i);

             // a partially entered sequence expires after two seconds
             if (sequence.position > 0 && System.currentTimeMillis() - sequence.lastTime > 2000)
             {
                 sequence.position = 0;
                 sequence.lastTime = System.currentTimeMillis();
                 sequence.completed = false;
             }

             // The remap changes key itself, so later sequences in this loop, and the reset loop
             // below, compare against the rewritten code.
             if (key == 18186)
             {
                 key = KeyEvent.VK_SHIFT;
             }
             if (key == 18188)
             {
                 key = KeyEvent.VK_CONTROL;
             }

             if (key == 18187)
             {
                 key = KeyEvent.VK_ALT;
             }
             // A key that matches the expected code refreshes the timer even when the event type
             // differs. The position advances only when both the code and the type match.
             if (sequence.keyCodes[sequence.position] == key)
             {
                 found = true;
                 sequence.lastTime = System.currentTimeMillis();
                 // A completed flag left from an earlier match makes the next expected key count
                 // as a match at once.
                 if (sequence.completed)
                 {
                     matched = true;
                     break;
                 }

                 if (sequence.eventTypes[sequence.position] == type)
                 {
                     sequence.position += 1;
                 }
             }
             // Completion is declared when position reaches count - 1. Example: for "00" (count
             // 4), a press, a release and a press of the same key move position to 1, 2, then 3,
             // so the third event returns true. The fourth event, a release, then hits the
             // completed flag and returns true as well.
             if (sequence.position == sequence.count - 1)
             {
                 sequence.position = 0;
                 sequence.completed = true;
                 matched = true;
             }
             // The first sequence to match wins, and later ones are not checked for this event.
             if (matched)
             {
                 break;
             }
         }
         // Only when no sequence expected this key are the mismatching sequences restarted from
         // position 0 with their completed flags cleared.
         if (!matched && !found)
         {
             for (int i=0; i < size; i++)
             {
                 Callback sequence = (Callback) sequences.get(i);
                 if (sequence.keyCodes[sequence.position] != key)
                 {
                     sequence.position = 0;
                     sequence.lastTime = 0;
                     sequence.completed = false;
                 }
             }
         }
         return matched;
     }

     /**
      * Each digit character becomes a press and then a release of keySequence[digit], so count is
      * always twice the string length. A non-digit throws NumberFormatException, and a digit above
      * 6 throws ArrayIndexOutOfBoundsException.
      */
     private Callback buildSequence(String value)
     {
         char[] arr = value.toCharArray();
         if (null == arr)
         {
             return null;
         }
         Callback ret = new Callback();
         ret.keyCodes = new int[2 * arr.length];
         ret.eventTypes = new int[2 * arr.length];
         ret.count = 0;

         for (int i=0; i < arr.length; i++)
         {
             int value1 = Integer.parseInt("" + arr[i]);
             ret.eventTypes[ret.count] = KeyEvent.KEY_PRESSED;
             ret.keyCodes[ret.count] = keySequence[value1];
             ret.count++;
             ret.eventTypes[ret.count] = KeyEvent.KEY_RELEASED;
             ret.keyCodes[ret.count] = keySequence[value1];
             ret.count++;
         }
         ret.position = 0;
         return ret;
     }

     /**
      * The batch holds the first sequence's events, then a press and a release for each decimal
      * digit of inputNumber, then Enter pressed and released. Digits are stored as their char
      * values 48 to 57, which equal KeyEvent.VK_0 to VK_9. For sequence "151" (count 6) and the
      * number 10, the batch holds 6 + 4 + 2 = 12 events in arrays sized 24.
      */
     private Callback buildNumberSequence(int inputNumber)
     {
         Callback passwordSequence = (Callback) sequences.get(0);
         Callback tmp = new Callback();
         // The capacity is four times the prefix length, so the digit events and Enter must fit in
         // the remaining 3 * count slots.
         tmp.keyCodes = new int[4 * passwordSequence.count];
         tmp.eventTypes = new int[4 * passwordSequence.count];
         tmp.count = 0;
         for (int i=0; i < passwordSequence.keyCodes.length; i++)
         {
             tmp.keyCodes[tmp.count] = passwordSequence.keyCodes[i];
             tmp.eventTypes[tmp.count] = passwordSequence.eventTypes[i];
             tmp.count++;
         }

         char[] arr = (inputNumber + "").toCharArray();
         for (int i=0; i < arr.length; i++)
         {
             tmp.keyCodes[tmp.count] = arr[i];
             tmp.eventTypes[tmp.count] = KeyEvent.KEY_PRESSED;
             tmp.count++;
             tmp.keyCodes[tmp.count] = arr[i];
             tmp.eventTypes[tmp.count] = KeyEvent.KEY_RELEASED;
             tmp.count++;
         }
         tmp.keyCodes[tmp.count] = KeyEvent.VK_ENTER;
         tmp.eventTypes[tmp.count] = KeyEvent.KEY_PRESSED;
         tmp.count++;
         tmp.keyCodes[tmp.count] = KeyEvent.VK_ENTER;
         tmp.eventTypes[tmp.count] = KeyEvent.KEY_RELEASED;
         tmp.count++;

         return tmp;
     }

     /**
      * Parses two sequences and builds a batch for 10; with no target set, nothing is submitted.
      */
     public static void main(String[] args)
     {
         BladeServer.getInstance().parseSequences("151, 111");
         BladeServer.getInstance().notifyKey(10);
     }
}
