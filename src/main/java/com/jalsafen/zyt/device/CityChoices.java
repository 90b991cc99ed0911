/*
 * Lists city names after a prompt, and looks up a city's code by its map key.
 */
package com.jalsafen.zyt.device;

import com.jalsafen.utils.client.bean.City;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CityChoices {
	
	public static final String[] defaultOptions = {"请选择市区"};
	
	public HashMap<Integer , City> cities = null;
	
	private String[] options = null;
	
	public String getCityCode(Integer position){
		return cities.get(position).code;
	}
	
	public String[] getCityNames(){
		
		if(cities!=null && !cities.isEmpty() ){
			
			options = new String[cities.size()+1];
			options[0] = "请选择市区";
			
			Set<Integer> positions = cities.keySet();
			Iterator<Integer> iter = positions.iterator();
			while(iter.hasNext()){
				int position = iter.next();
				City city = cities.get(position);
				// Key p fills index p+1, so the keys must run from 0 to size-1 or the write
				// overruns the array. getCityCode expects the key, which is one below the array
				// index.
				options[position+1] = city.name;
			}
		}else{
			options = defaultOptions;
		}
		
		return options;
		
	}

}
