/*
 * Holds a bounded FIFO of received characters. add, get, hasNext and Clear lock on the inner list,
 * and add drops the oldest entry once the list already exceeds size.
 */
package ru.privemex.hardware.Network.Serial.Driver;

import java.util.ArrayList;
import java.util.List;

public class Queue{
	private List<Character> queue = new ArrayList<Character>();
	private int size;
	
	public Queue(int size){
		this.size = size;
	}
  public Boolean add(Character value){
	  synchronized (queue) {
		  // With size 32768, the list may reach 32769 entries; the next add removes the head
		  // first.
		  if(queue.size() > size){
			  Driver.LOG.error("Queue is overrun: " + this);
			  queue.remove(0);
		  }
		  return queue.add(value);		
	}
  } 
  public Character get(){
	  synchronized (queue) {
		  // There is no empty check here, so callers check hasNext() first; on an empty list
		  // ArrayList.get(0) throws.
		  Character result = queue.get(0);
		  queue.remove(0);
		  return result;
		}
  }
  public int getCount(){
	  return queue.size();
  }
  public Boolean hasNext(){
	  synchronized (queue) {
		  return queue.size() > 0;
		}
  }
  public void Clear(){
	  synchronized (queue) {
		 queue.clear();
		}
  }
}
