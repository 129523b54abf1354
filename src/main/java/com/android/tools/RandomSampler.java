/*
 * Returns count distinct integers from the inclusive range between a and b, accepted in either
 * order, using a partial Fisher–Yates shuffle. A count of 0 gives an empty array; a negative
 * count, or one larger than the range, gives null.
 */
package com.android.tools;

import java.util.Random;

public class RandomSampler {

	// 静态Random对象
	private static Random random = null;

	private static void initRandom() {
		if (random == null) {
			random = new Random();
		}
	}

	// 随机抽取函数
	// 形参：开始数字a，结束数字b，抽取个数count
	// 返回：抽取的数字
	public static int[] pickDistinct(int a, int b, int count) {
		int[] numbers = null;
		if (count >= 0) {
			if (count == 0) {
				numbers = new int[0];
			} else {
				int min = a;
				int max = b;
				int allcount = b - a + 1;
				if (a > b) {
					min = b;
					max = a;
					allcount = max - min + 1;
				}

				if (count <= allcount) {
					initRandom();

					numbers = new int[allcount];
					for (int i = 0; i < allcount; i++) {
						numbers[i] = min++;
					}

					for (int i = 0; i < count; i++) {
						// Swaps a random slot from i to the end into slot i, so after count steps
						// the first count slots hold the sample. For a=1, b=5 and count=2, slot 0
						// is drawn from all five values and slot 1 from the remaining four.
						int rand = random.nextInt(allcount - i) + i;
						int temp = numbers[i];
						numbers[i] = numbers[rand];
						numbers[rand] = temp;
					}

					int[] copys = new int[count];
					System.arraycopy(numbers, 0, copys, 0, count);
					numbers = copys;
				}
			}
		}
		return numbers;
	}
}
