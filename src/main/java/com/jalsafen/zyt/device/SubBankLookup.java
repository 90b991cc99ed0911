/*
 * Wraps a string-keyed map of sub-bank records that callers assign. Two getters return one field
 * of a record by key, and a third lists every sub-bank name.
 */
package com.jalsafen.zyt.device;

import com.jalsafen.utils.client.bean.SubBank;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SubBankLookup {

	public HashMap<String ,SubBank> subBanks = null;
	
	private String[] subBankNames = null;
	
	public String getCnapsNo(String key){
				
		// Returns null when the map or the key is null or the key has no entry, without throwing.
		if(subBanks!=null && key!=null){
			SubBank subBank = subBanks.get(key);
			if(subBank==null){
				return null;
			}else{
				return subBank.cnapsNo;
			}
		}else{
			return null;
		}
	}
	
	public String[] getSubBankNames(){
		
		if(subBanks!=null && !subBanks.isEmpty()){
			
			subBankNames = new String[subBanks.size()];
			
			int pos = 0;
			
			Set<String> subBankSet = subBanks.keySet();
			Iterator<String> iter = subBankSet.iterator();
			// Names follow HashMap iteration order, not insertion order, so an array index cannot
			// be mapped back to its key.
			while(iter.hasNext()){
				String cnapsNo = iter.next();
				SubBank subBank = subBanks.get(cnapsNo);
				subBankNames[pos]= subBank.subBankName;
				pos++;
			}
			
		}else{
			subBankNames = new String[0];
		}
		return subBankNames;
		
	}
	
	public String getClearingBankNo(String key){
		
		if(subBanks!=null && key!=null){
			SubBank subBank = subBanks.get(key);
			if(subBank==null){
				return null;
			}else{
				return subBank.clearingBankNo;
			}
		}else{
			return null;
		}
	}
}
