/*
 * Lists bank names after a prompt, and looks up a bank's code by its map key.
 */
package com.jalsafen.zyt.device;

import com.jalsafen.utils.client.bean.Bank;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 银行列表
 * 
 */

public class BankChoices {
	public static final String[] defaultOptions = {"请选择开户行"};
	
	public HashMap<Integer ,Bank> banks = null;
	
	private String[] options = null;
	
	public String getBankCode(Integer position){
		return banks.get(position).code;
	}
	
	public String[] getBankNames(){
		
		if(banks!=null && !banks.isEmpty() ){
			
			options = new String[banks.size()+1];
			options[0] = "请选择开户行";
			
			Set<Integer> positions = banks.keySet();
			Iterator<Integer> iter = positions.iterator();
			while(iter.hasNext()){
				int position = iter.next();
				Bank bank = banks.get(position);
				// Key p goes to index p+1, so the keys must run from 0 to size-1: {0:A,1:B} gives
				// [prompt, A, B]. getBankCode takes the key, which is one below the array index.
				options[position+1] = bank.name;
			}
			
		}else{
			options = defaultOptions;
		}
		return options;
		
	}
	
	
}
