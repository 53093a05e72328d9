/*
 * Array helpers that never modify their input. Each one builds a new array one element longer or
 * shorter and copies the unchanged runs around the affected index. Results are created with
 * Array.newInstance from the input's component type, so a String[] passed in gives a String[] back
 * that can be cast, as selfTest does. selfTest calls each helper once on empty or single-element
 * arrays; if any call throws, it prints the trace and returns false.
 */
package com.jalvoro.javaclient;

import java.lang.reflect.Array;

public final class ArrayLib
{

	public static void main(String[] args)
	{
		System.out.println(selfTest(args));
	}

	public static boolean selfTest(String[] args)
	{
		try
		{
			String[] sa = null;

			ArrayLib.insertInt(new int[0],0,0);

			sa = (String[])ArrayLib.append(new String[0],"");
			sa = (String[])ArrayLib.insertAt(new String[0],"",0);
			sa = (String[])ArrayLib.removeAt(new String[]{""},0);

			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	private ArrayLib() {}

	/**
	 * 向数组末尾插入一个数据构成新的数组
	 * @param array 原数组
	 * @param element 要插入的数据
	 * @return 新的数组
	 */
	public static Object[] append(Object[] array,Object element)
	{
		ArgCheck.checkNotNull(array);
		ArgCheck.checkNotNull(element);

		// The result keeps the input's runtime component type, so an element of another type
		// throws ArrayStoreException. For example, appending an Integer to a String[] fails.
		Object[] i2 = (Object[])Array.newInstance(array.getClass().getComponentType(),
									   array.length + 1);

		System.arraycopy(array,0,i2,0,array.length);
		i2[array.length] = element;
		return i2;
	}

	/**
	 * 向数组的指定位置插入一个整数构成新的整数数组。
	 * @param array 整数数组。
	 * @param num 插入的整数。
	 * @param pos 插入的位置。
	 * @return 新的整数数组。
	 */
	public static int[] insertInt(int[] array,int num,int pos)
	{
		ArgCheck.checkNotNull(array);

		// pos may equal array.length, which appends. Out-of-range positions throw
		// IllegalArgumentException, unlike the IndexOutOfBoundsException of insertAt. Example:
		// [1,2,3] with num 9 at pos 1 copies [1], stores 9, then moves [2,3] to indexes 2 and 3,
		// giving [1,9,2,3].
		if ((pos < 0) || (pos > array.length))
		{
			throw new IllegalArgumentException("index out of range:  " + pos);
		}

		int oldSize = array.length;
		int newSize = oldSize + 1;
		int[] arr = new int[newSize];

		// 复制前半段
		System.arraycopy (array,0,arr,0,pos);
		arr[pos] = num;		// 插入指定位置
		// 复制后半段
		System.arraycopy(array,pos,arr,pos+1,oldSize-pos);

		return arr;
	}

	/**
	 * 向数组的指定位置插入一个数据构成新的数组
	 * @param array 原数组
	 * @param element 要插入的数据
	 * @param index 插入的位置
	 * @return 新的数组
	 */
	public static Object[] insertAt(Object[] array, Object element, int index)
	{
		ArgCheck.checkNotNull(array);
		ArgCheck.checkNotNull(element);

		if ((index < 0) || (index > array.length))
		{
			throw new IndexOutOfBoundsException("index out of range:  " + index);
		}

		int oldSize = array.length;
		int newSize = oldSize + 1;
		Object[] result = (Object[])Array.newInstance(array.getClass().getComponentType(),newSize);

		System.arraycopy(array,0,result,0,index);
		result[index] = element;
		System.arraycopy(array,index,result,index+1,oldSize-index);
		return result;
	}

	/**
	 * 删除指定位置的数据, 构成新的数组
	 * @param array 原数组
	 * @param index 删除的位置
	 * @return 新数组
	 */
	public static Object[] removeAt(Object[] array, int index)
	{
		ArgCheck.checkNotNull(array);

		// Unlike the inserts, the index must be below the length, so an empty array always throws.
		if ((index < 0) || (index >= array.length))
		{
			throw(new ArrayIndexOutOfBoundsException(index));
		}

		int newSize = array.length - 1;
		Object[] result =	(Object[])Array.newInstance(array.getClass().getComponentType(),newSize);

		System.arraycopy(array,0,result,0,index);
		// Elements after the index shift one place left. Removing index 1 from [a,b,c] copies a,
		// then copies result.length-index = 1 element, c, into index 1, giving [a,c].
		System.arraycopy(array,index+1,result,index,result.length-index);
		return result;
	}
}
