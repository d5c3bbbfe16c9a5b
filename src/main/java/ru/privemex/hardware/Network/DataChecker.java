package ru.privemex.hardware.Network;

import ru.privemex.hardware.Network.Serial.Driver.Queue;

/**
 * Watches the queue once: as soon as it holds data, waits timeout ms, interrupts the listener
 * thread and stops itself. A new checker is needed for each wait.
 */
public class DataChecker extends Thread {

	/**
	 * Флаг остановки потока
	 */
	private volatile boolean stopFlag = false;
	/**
	 * Ссылка на очередь
	 */
	private Queue queue = null;
	/**
	 * Ссылка на слушаемый поток
	 */
	private Thread thread = null;
	/**
	 * Таймаут ожидания 
	 */
	private int timeout = 50;

	/**
	 * Конструктор чекера
	 * @param thread - поток слушатель
	 * @param queue - очередь
	 */
	public DataChecker(Thread thread, Queue queue) {
		// Fields are set before the null check so that run() sees them once start() is called. The
		// thread starts from the constructor.
		this.thread = thread;
		this.queue = queue;
		if (thread != null && queue != null)
			start();
		else
			throw new NullPointerException("Thread or queue is null!");
	}
	/**
	 * Конструктор чекера
	 * @param thread - поток слушатель
	 * @param queue - очередь
	 * @param timeOut - таймаут ожидания перед остановкой потока
	 */
	public DataChecker(Thread thread, Queue queue, int timeOut) {
		this.thread = thread;
		this.queue = queue;
		this.timeout = timeOut;
		if (thread != null && queue != null)
			start();
		else
			throw new NullPointerException("Thread or queue is null!");
	}
	
	@Override
	public void run() {
		while (!stopFlag) {
			// Polls the queue every 5 ms while it is empty.
			if (this.queue.hasNext()) {
				// sleep 
				try {
					Thread.sleep(timeout); 
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// interrupt waiting thread 
				thread.interrupt();
				// stop packet checker thread
				stopThread();
			} else {
				try {
					Thread.sleep(5); 
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	/**
	 * Остановка обработчика
	 */
	public void stopThread() {
		// Setting stopFlag last lets run() leave its loop on the next check.
		thread = null;
		queue = null;
		stopFlag = true;
	}
	/**
	 * Объект остановлен?
	 * @return
	 */
	public boolean isStopped() {
		return stopFlag;
	}
}
