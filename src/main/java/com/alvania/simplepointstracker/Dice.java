/*
 * Picks a random face from 1 to sides and returns the id of the drawable named after the side
 * count and face, such as d6_4.
 */
package com.alvania.simplepointstracker;

import android.content.Context;

import java.util.Random;

public class Dice {
	private Integer sides;
	private Context context;
	
	public Dice(Context context, Integer sides) {
		this.sides = sides;
		this.context = context;
	}
	
	public Integer roll() {
		Integer result = new Random().nextInt(this.sides) + 1;
		return this.context.getResources().getIdentifier("d"+this.sides.toString()+"_"+result.toString(), "drawable", this.context.getPackageName());
	}
}
