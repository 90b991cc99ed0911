/*
 * Derives a new serial number from the previous one in two steps. incremental left-pads the number
 * with zeros to the table length and adds each table entry to the matching digit modulo 10;
 * displacement then swaps character pairs named by 1-based positions. createSequence chains them,
 * feeding incremental's string into displacement.
 */
package com.pay.common.util;

public class SequenceUtils {

	/**
	 * 创建流水号，先对流水号完成递增算法，然后根据置换规则进行位置置换。
	 * 
	 * @param prevSequence
	 *            最后一次流水号
	 * @param incrementTable
	 *            流水号加法数列
	 * @param displacementRule
	 *            置换规则，每套规则为两个从1开始的位置
	 */
	public static String createSequence(long prevSequence,
			int[] incrementTable, int[]... displacementRule) {

		return SequenceUtils.displacement(SequenceUtils.incremental(
				prevSequence, incrementTable), displacementRule);
	}

	/**
	 * 位置交换。按每套规则交换两个位置（从1开始）的字符，规则不合法时返回原值。
	 */
	public static String displacement(String sequence, int[]... rules) {
		if (rules != null) {
			char charArr[] = sequence.toCharArray();
			char tmp;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < rules.length; i++) {
				// A rule that is not a pair or points past the end returns the input string
				// unchanged, discarding swaps earlier rules already made in the array.
				if (rules[i].length != 2
						|| !(charArr.length >= rules[i][0] && charArr.length >= rules[i][1])) {
					return sequence;
				}
				tmp = charArr[rules[i][0] - 1];
				charArr[rules[i][0] - 1] = charArr[rules[i][1] - 1];
				charArr[rules[i][1] - 1] = tmp;
			}
			sb.append(charArr);
			sequence = sb.toString();
		}
		return sequence;
	}

	/**
	 * 对prevSequence进行流水号加法数列递增。与流水号加法数列进行相加，长度不够，前面补0，结果对10取模。
	 * 
	 * @param prevSequence
	 *            最后一次流水号
	 * @param sequenceTable
	 *            流水号加法数列，其长度即流水号长度
	 */
	public static String incremental(long prevSequence, int[] sequenceTable) {
		// 转换prevSequence为字符串。方便操作
		String slastSequence = String.valueOf(prevSequence);
		// String.valueOf never gives null, so only a null table skips the work and returns the
		// plain digits.
		if (slastSequence != null && sequenceTable != null) {
			// 字符串流水长度
			int slastSequenceLength = slastSequence.length();
			int sequenceLength = sequenceTable.length;
			// A number with more digits than the table comes back unpadded and unchanged.
			if (slastSequenceLength > sequenceLength) {// 字符串流水长度多于制定的流水长度，未做处理，原样返回。
			} else {// 流水长度小于等于制定的流水长度，需要高位补0
				StringBuffer sequence = new StringBuffer();
				// 对高位进行补0占位。如：9889 则补齐为009889
				for (int i = 0; i < sequenceLength - slastSequenceLength; i++) {
					sequence.append("0");
				}
				sequence.append(slastSequence);
				StringBuffer sb2 = new StringBuffer();
				StringBuffer sb = sb2;
				// Example: prev 9889 with table {1,1,1,1,1,1} pads to 009889, and each digit plus
				// 1 mod 10 gives 110990.
				char high[] = (sequence.toString()).toCharArray();
				// 逐位处理
				for (int i = 0; i < high.length; i++) {
					// 每位加上加法数列对应位，对10取模
					sb.append((Integer.parseInt(String.valueOf(high[i])) + sequenceTable[i]) % 10);
				}
				// 叠加每位结果数，拿到最后的结果数据
				slastSequence = sb2.toString();
			}
		}
		return slastSequence;
	}

}
