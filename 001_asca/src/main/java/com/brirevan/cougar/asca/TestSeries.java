/*
 * Prints each number from 7000 to 7999 whose digit sum, summed once more, is 9. For example, 7794
 * gives 27 and then 9.
 */
package com.brirevan.cougar.asca;

public class TestSeries {
	
	public static void main(String []args) {
		for(int i=7000;i<8000;i++) {
			int k=i;
			int sumNum=0;
			int unitNum=k%10;
			k=k/10;
			int tenNum=k%10;
			k=k/10;
			int hunNum=k%10;
			k=k/10;
			int thoNum=k%10;
			if(i==7407) {
				int x=i;
			}
			sumNum=unitNum+tenNum+hunNum+thoNum;
			if(sumNum>0) {
				// Only a single pass is made, so a sum such as 29 yields 11 and is not printed.
				int singleDigit=sum(sumNum);
				if(singleDigit==9)
					System.out.println("Final Sum: "+singleDigit+" num: "+i);
			}
		}
	}
	
	private static int sum(int x) {
		int finalSum=0;
		while(x>0) {
			finalSum=finalSum+(x%10);
			x=x/10;
		}
		return finalSum;
	}

}
