/*
 * Process-wide static state: a 100-int array, a counter and a flag.
 */
package com.norlador.greet;

public class gdt {

	public static int x[]=new int[100];
	public static int cnt=0;
	public static Boolean viad=false;	
}
