/*
 * Keeps the pending downloads, matched by url and filePath, so duplicate requests merge into one
 * PendingRequest.
 */
package org.egret.runtime.net;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 维护net请求的对象池.
 *
 */
public class RequestRegistry {
	
	private CopyOnWriteArrayList requests = new CopyOnWriteArrayList();
	
	private boolean containsRequest(String url,String filePath, String md5, ResponseListener callback){
		Iterator iterator = requests.iterator();
		while(iterator.hasNext()){
			
			PendingRequest request = (PendingRequest) iterator.next();
			
			if( request.addListenerIfMatch(url, filePath, callback)){
				return true;
			}
			
		}
		return false;
	}

	
	/**
	 * Synchronized so the lookup and the add happen as one step; on a match the callback joins the
	 * existing request and null tells the caller not to submit anything.
	 */
	public synchronized PendingRequest addRequest(String url, String filePath, String md5,
									 ResponseListener callback) {

		if (containsRequest(url, filePath, md5, callback)) {
			return null;
		} else {
			PendingRequest request = new PendingRequest(url, filePath, md5,
					callback, this);
			requests.add(request);
			return request;
		}
	}
	
	
	/**
	 * Removes the first entry with the same url and filePath, which may be a different instance
	 * from the argument.
	 */
	public synchronized void removeRequest(PendingRequest request){
		Iterator iterator = requests.iterator();
		while(iterator.hasNext()){
			
			PendingRequest cur = (PendingRequest) iterator.next();
			
			if( cur.matches(request)){
				requests.remove(cur);			
				return;
			}
			
		}		
	}

}
