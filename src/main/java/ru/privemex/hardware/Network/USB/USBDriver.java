package ru.privemex.hardware.Network.USB;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

import ru.privemex.hardware.Network.Serial.Driver.Queue;
import ru.privemex.utils.Systems;
import ru.privemex.utils.TimeServices;

/**
* Универсальный usb драйвер <code>USBDriver</code> предоставляет
* интерфейс для доступа к HID устройствам.
* <p>
* Управление устройством ведется простыми массивами байт, входящие данные
* собираются в очередь {@link Queue}.
* </p>
* <p> 
* <b>Отладка</b> <br>
* Логгер {@link org.apache.log4j.Logger LOG Logger} настраивается файлом конфигурации
* log4j.xml, расположенным в рабочей директории.<br>
* <pre style="color: green">
* 	&lt;logger name="ru.privemex.hardware.Network.USB"&gt;<br>
*		&lt;level value="DEBUG" /&gt;
*       &lt;appender-ref ref="CONSOLE"/&gt;<br>
*	&lt;/logger&gt;	
* </pre>
* </p>
* <p>
* Для работы с устройствами используется библиотека com.codeminders.hidapi
* с нативными библиотеками hidapi-jni.
* </p>
*/
public class USBDriver
{
	/** Logger for USB */
	public static final Logger LOG = Logger.getLogger(USBDriver.class);
	
	/** Ссылка на временный файл с dll загрузчика usb */
	File dll = null;
	
	/**
	 * Конструктор драйвера USB.
	 * <p>
	 * При его вызове запускаются конфигурация logger'а Log4j, библиотека USB.
	 * USB дескриптор и объект считывателя USB не инициализированы!!
	 * Для этого нужно создать объект {@link USBDevice} 
	 * </p>
	 * @see #start()
	 */
	public USBDriver()
	{
		// configure logging:
		DOMConfigurator.configure("./log4j.xml");
		LOG.info("Starting serial port driver");
		
		// The native library is loaded here, before any USBDevice (an inner class needing a driver
		// instance) can call HIDManager.
		start();
		
	}
	
	/**
	 * Функция закрытия драйвера
	 * <p>
	 * При вызове удаляется временный файл нативной библиотеки.
	 * Ошибка удаления записывается в лог.
	 * </p>
	 */
	public void stop()
	{
		if (dll != null) 
		{
			try
			{
			    LOG.info( "Deleting driver temp file...");
			    // File.delete reports failure by returning false; this catch sees thrown exceptions
			    // such as SecurityException.
			    if (!dll.delete())
			    	LOG.error( "Error while deleting driver temp file!");
			}
			catch (Exception e)
			{ 
				LOG.error( "Error while deleting driver temp file!", e);
			}
		}
	}
	
	/**
	 * Функция запуска драйвера
	 * <p>
	 * При вызове загружается dll файл для поддержки библиотеки в зависимости от типа ОС.
	 * </p>
	 * @see Systems#getOSVerion()
	 */
	public void start()
	{
		try	{
			if(Systems.isWindows())
				LOG.info( "Is Windows OS!");
			LOG.info( "OS version:"+Systems.getOSVerion());
			LOG.info( "Loading library for USB");
			URL res = null;
			if (Systems.isWindows()) 
			{
				if (Systems.isX32archJava()) res = USBDriver.class.getResource("/hidapi-jni-32.dll");
				// This is checked after the 32-bit case, so if both report true the 64-bit library
				// wins.
				if (Systems.isX64archJava()) res = USBDriver.class.getResource("/hidapi-jni-64.dll");
			}
			
			if (Systems.isLinux()) 
			{
				if (Systems.isX32archJava()) res = USBDriver.class.getResource("/libhidapi-jni-32.so");
				if (Systems.isX64archJava()) res = USBDriver.class.getResource("/libhidapi-jni-64.so");
				// This is checked last on Linux, so ARM overrides the 32/64-bit choice.
				if (Systems.isARMarch()) res = USBDriver.class.getResource("/libhidapi-jni-arm.so");
			}
			
			InputStream is = res.openStream() ;
			
			if(Systems.isWindows())
				dll = File.createTempFile("hidapi-jni", ".dll");
			
			if(Systems.isLinux())
				dll = File.createTempFile("libhidapi-jni", ".so");
			
			if( !Systems.isLinux() && !Systems.isWindows() )
			{
				LOG.info( "Unknown OS");
				System.exit(1);
			}
			
			FileOutputStream fos = new FileOutputStream(dll);
			byte[] array = new byte[1024] ;
			// i is the number of bytes actually read. Only those are written, so the last partial
			// block is not padded.
			for (int i = is.read(array) ; i != -1; i = is.read(array)) 
			{
				fos.write(array, 0, i) ;
			}
			// The stream is closed before System.load so the file on disk is complete.
			fos.close() ;
			is.close() ;
			// System.load needs an absolute file path, which is why the resource is first copied
			// out to a temporary file.
			System.load(dll.getAbsolutePath());
			LOG.info( "Library for USB is loaded!");
		}
		catch (Throwable e)
		{
			// Catching Throwable also covers UnsatisfiedLinkError from System.load. A failed load
			// is only logged, and the constructor still returns.
			LOG.error( "Library for USB port is not loaded!: ", e);
		}
		
	}
	
	/**
	 * Класс непосредственно параметров и объекта считывателя USB.
	 * Позволяет открывать устройство, писать в него и читать полученные данные.
	 */
	public class USBDevice
	{
		/** Очередь для входящих данных из порта */
		private Queue receivedQueue = new Queue(32768);
		/** Таймаут на чтение порта в миллисекундах */
		private int timeOut = 500;
		/** Поток считывания из входящего буфера */
		private USBReader reader;
		/** Получены ли данные */
		private boolean dataReady = false;
		/** Дескриптор usb устройства */
		public HIDDevice hidDevice;
		/** Дескриптор менеджера устройств */
		public HIDManager hidManager;
		/** Готово ли устройство */
		private boolean deviceReady = false;
		/** Готов ли считыватель */
		private boolean readerReady = false;
		/** Готов ли дескриптор USB для работы с данными */
		public boolean isReady = false;
		
		/**
		 * Конструктор USB устройства 
		 * <p>
		 * Инициализирует HIDManager, но не инициализирует HIDDevice
		 * </p>
		 */
		public USBDevice()
		{
			try
			{
				hidManager = HIDManager.getInstance();
				// deviceReady stays false and hidManager stays null if getInstance fails, and
				// openById then refuses to open.
				deviceReady = true;
			}
			catch (IOException e)
			{
				LOG.error("USB IO Exception: ", e);
			}
			
		}
		
		/**
		 * Готово ли устройство
		 * @return значение {@link #deviceReady}
		 */
		public boolean isReady()
		{
			return deviceReady;
		}
		
		/**
		 * Проверка, работает ли читатель устройства
		 * @return значение {@link USBReader#isRunned isRunned}
		 */
		public boolean isWorking()	
		{
			// The reader is created only by a successful openById; before that nothing works.
			return reader != null && reader.isWorking();
		}
		
		/**
		 * Закрыть устройство
		 * <p>
		 * При вызове закрывается дескриптор устройства {@link #hidDevice},
		 * освобождается {@link #hidManager} и останавливается поток считывания.
		 * </p>
		 * <p>
		 * Возникшие ошибки записываются в лог.
		 * </p>
		 */
		public void close()
		{
			try
			{
				LOG.info( "Try to close device...");
				// The reader is stopped and waited for before the device is closed and the manager
				// released, so it never reads from a closed device.
				if (reader != null)
				{		
					if (reader.isWorking())
					reader.stopThread();
					reader.join();
				}
				if (hidDevice != null)
					hidDevice.close();
				if (hidManager != null)
					hidManager.release();
			}
			catch (Exception e)
			{ 
				LOG.error( "Exception: ", e);
			}
		}
		
		/**
		 * Открыть usb device по VID, PID
		 * <p>
		 * Для открытия нужно заранее знать его параметры.
		 * При ошибке открытия логгер {@link #LOG} напишет сообщение с "<i>USB IO Exception: </i>",
		 * после чего устройство и менеджер закрываются.
		 * </p>
		 * <p>
		 * Серийный номер для поиска устройства не задается (null) 
		 * </p>
		 * @param vid ИД производителя
		 * @param pid ИД устройства.
		 * @throws IOException <br>При ошибке открытия устройства
		 * @see #openById(int, int, String)
		 * @see #hidDevice
		 * @see #hidManager
		 */
		public void openById(int vid, int pid) throws IOException
		{
			try
			{
				if((hidManager != null))
				{
					hidDevice = hidManager.openById(vid, pid, null);
					// The reader starts reading immediately with the current timeOut. setTimeOut
					// must be called before openById to affect it.
					reader = new USBReader(this.timeOut);
				}
				else
				{
					LOG.error( "HIDdevice or HIDManager is null. Opening failed");
					// The catch below closes what it can and passes this on to the caller.
					throw new IOException("USB device opening failed!");
				}
			}
			catch (IOException e)
			{ 
				LOG.error( "USB IO Exception: ", e);
				LOG.info( "try to close usb device...");
				// hidDevice keeps its value from before the call. The exception then reaches the
				// caller.
				try	{
					if(hidDevice != null)
						hidDevice.close();
					if(hidManager != null)
						hidManager.release();
				}
				catch (IOException e1)
				{
					LOG.error("device closing failed!",e1);
				}
				throw e;
			}
		}
		
		/**
		 * Открыть usb device по VID, PID c учетом серийного номера
		 * <p>
		 * Для открытия нужно заранее знать его параметры.
		 * При ошибке открытия логгер {@link #LOG} напишет сообщение с "<i>USB IO Exception: </i>",
		 * после чего устройство и менеджер закрываются.
		 * </p>
		 * <p>
		 * Серийный номер может понадобиться при подключении двух одинаковых устройств.
		 * </p>
		 * @param vid ИД производителя
		 * @param pid ИД устройства.
		 * @param serialNumber серийный номер устройства. Может быть опущен (см. {@link #openById(int, int)}) 
		 * @throws IOException <br>При ошибке открытия устройства
		 * @see #openById(int, int)
		 * @see #hidDevice
		 * @see #hidManager
		 */
		public void openById(int vid, int pid, String serialNumber) throws IOException
		{
			try
			{
				if((hidManager != null))
				{
					hidDevice = hidManager.openById(vid, pid, serialNumber);
					// The reader starts reading immediately with the current timeOut. setTimeOut
					// must be called before openById to affect it.
					reader = new USBReader(this.timeOut);
				}
				else
				{
					LOG.error( "HIDdevice or HIDManager is null. Opening failed");
					throw new IOException("USB device opening failed!");
				}
			}
			catch (IOException e)
			{ 
				LOG.error( "USB IO Exception: ", e);
				LOG.info( "try to close usb device...");
				try	{
					if(hidDevice != null)
						hidDevice.close();
					if(hidManager != null)
						hidManager.release();
				}
				catch (IOException e1)
				{
					LOG.error("device closing failed!",e1);
				}
				throw e;
			}
		}
		
		/** Задать таймаут порта 
		 *  @param timeOut таймаут в мс
		 *  @see #timeOut
		 *  @see #getTimeOut()*/
		public void setTimeOut(int timeOut)
		{
			this.timeOut = timeOut;
		}
		
		/** Получить таймаут порта 
		 *  @see #timeOut
		 *  @see #setTimeOut(int)*/
		public int getTimeOut()
		{
			return timeOut;
		}
		
		/**
		 * Отправить массив данных в устройство
		 * <p>
		 * Перед данными добавляется нулевой номер отчета. Массив с этим префиксом
		 * отправляется для однобайтовых данных и в <b>Windows</b>; в остальных
		 * случаях данные отправляются без префикса.
		 * Логгер {@link #LOG} выводит сообщение "<i>writed data (hex):</i>" с записанным массивом.
		 * </p>
		 * <p>
		 * При ошибке записи устройство и менеджер закрываются.
		 * </p>
		 * @param data Данные для отправки, массив байт 
		 */
		public void write(byte[] data)
		{
			byte[] dat = new byte[data.length+1];
			try
			{
			// The report number 0 always goes first, then data follows shifted by one. For
			// example, {0x1A, 0x2B} becomes dat = {0x00, 0x1A, 0x2B}. Empty data gives dat =
			// {0x00}.
			if(data.length == 1)
			{	
				dat[0] = 0x0;
				dat[1] = data[0];
			}
			else
			{
				dat[0] = 0x0;
				for(int i=1; i<data.length+1;i++)
					dat[i] = data[i-1];
			}
			if(hidDevice != null)
	        {	
				// The reader thread switches blocking back on before each of its reads, so the
				// device mode flips between the writer and the reader.
				hidDevice.disableBlocking();
				// One-byte data is always sent with the prefix. Longer data is sent as dat
				// (prefixed) only on Windows and as the raw array elsewhere. For {0x1A, 0x2B} that
				// is 3 bytes on Windows and 2 bytes on Linux.
				if(data.length == 1)
					hidDevice.write(dat);
				else
				if (Systems.isWindows())
					hidDevice.write(dat);
				else
					hidDevice.write(data);
	        }
			else
			{
				LOG.error( "HIDdevice is null. writing failed");
				throw new IOException("USB device opening failed!");
			}
			
			String hexText = "";
			for(int i = 0 ; i<data.length;i++)
			{	
				int tmp = data[i];
				// Makes the byte unsigned so every byte is two hex digits: -1 becomes 255 and
				// prints "ff", and 10 prints "0a".
				if(tmp < 0) tmp = tmp+256;
				if(tmp < 16) hexText += "0";
				hexText += Integer.toHexString(tmp);
			}
			LOG.info( "writed data (hex): "+hexText);
			}
			catch (IOException e)
			{ 
				LOG.error( "USB IO Exception: ", e);
				LOG.info( "try to close usb device...");
				try	{
					if(hidDevice != null)
						hidDevice.close();
					if(hidManager != null)
						hidManager.release();
				}
				catch (IOException e1)
				{
					LOG.error("device closing failed!",e1);
				}
			}
		
		}
		
		/**
		 * Класс считывателя для usb устройства в виде потока.
		 * При создании выставляет сам себе статус работающего и запускается
		 * с внутренней {@link #run()} функцией, читающей входящий USB буфер.
		 * @see Thread
		 */
		class USBReader extends Thread
		{
			/** Работает ли читатель */
			private volatile boolean isRunned = false;
			/** Таймаут чтения отчета в миллисекундах */
			public int timeOut = 200; 

			/** 
			 * Буфер на 64 байта для чтения отчета, данные из него переносятся
			 * в очередь в {@link #run()}
			 */
			byte[] buff = new byte[64];
			
			/**
			 *  Конструктор считывателя в виде потока
			 * <p>
			 * При запуске потока логгер пишет сообщение "<i>Start reading device!</i>"
			 * Запускается в виде потока с заданным таймаутом считывания.
			 * </p>
			 * @param timeOut таймаут в мс
			 * @see Thread#Thread()
			 * @see #start()
			 */
			USBReader(int timeOut)
			{
				super();
			    setName("USBReader-"+this.getId());
			    LOG.info( "Start reading device!");
			    // The flag is set before start() so isWorking reports true from the first moment.
			    isRunned = true; // set running is true!!!
			    this.timeOut = timeOut;
			    start();
			}
			
			/**
			 *  Конструктор считывателя в виде потока
			 * <p>
			 * При запуске потока логгер пишет сообщение "<i>Start reading device!</i>"
			 * Запускается в виде потока.
			 * </p>
			 * @see Thread#Thread()
			 * @see #start()
			 */
			USBReader()
			{
				super();
			    setName("USBReader");
			    LOG.info( "Start reading device!");
			    isRunned = true; // set running is true!!!
			    start();
			}
			
			/**
			 * Функция потока считывателя данных из порта
			 * <p>Алгоритм:</p>
			 * <ol>
			 * <li>{@link HIDDevice#enableBlocking()} включение блокирующего режима устройства</li>
			 * <li>Установка флага {@link #isReady} по флагам {@link #deviceReady} и {@link #readerReady},
			 * отвечающим за устройство и за поток считывателя соответственно.</li>
			 * <li>Чтение данных в буфер {@link #buff},
			 * с установленным {@link #timeOut таймаутом} на чтение отчета.</li>
			 * <li>При наличии хотя бы 1 байта выдается оповещение
			 * {@link org.apache.log4j.Logger#info(Object)}</li>
			 * <li>Перенос прочитанных байт в очередь {@link #receivedQueue} под синхронизацией</li>
			 * <li>При обнаружении ошибок сохраняется в логах:
			 * <ol>
			 * <li>{@link IOException} - <code><i>Reading IO Exception</i></code></li>
			 * <li>{@link NullPointerException} - <code><i>HID device is
			 * null... closing thread</i></code></li>
			 * </ol>
			 * ошибки приводят к завершению работы потока</li>
			 * <li>После считывания данных поток ждет 10 миллисекунд</li>
			 * </ol>
			 */
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						hidDevice.enableBlocking();
						readerReady = true;
						if(deviceReady || readerReady) 	isReady = true;
						// Waits at most timeOut ms. n is the count of bytes read into buff, 0 on
						// timeout.
						int n = hidDevice.readTimeout(buff, timeOut);
						if(n>0) LOG.info("data available! "+n+" bytes");
						
						// getData takes the same lock, so a read burst is never split by a drain.
						synchronized(receivedQueue) 
						{		for(int i = 0 ; i<n;i++)
									receivedQueue.add((char) buff[i]);
						}
						// This is set after every successful read, including 0-byte timeouts, so
						// getData can return an empty queue.
						dataReady = true;
					}
					catch (IOException e)
					{
						LOG.error( "Reading IO Exception: ", e);
						isRunned = false;
					}
					catch (NullPointerException npExc)
					{
						LOG.error( "HID device is null... closing thread.\r\n", npExc);
						isRunned = false;
					}
					
					// stopThread only sets the flag. The thread ends after the current read
					// returns, up to timeOut ms later.
					if (!isRunned)
					{
						LOG.info( "Device reading stopped!");
						break;
					}
					// This pause between reads runs only while the thread keeps going.
					TimeServices.wait(10);
				}
			}
			
			/**
			 * Активен ли поток считывания.
			 * @return значение {@link #isRunned}
			 */
			public boolean isWorking()
			{
				return isRunned;
			}
			
			/**
			 * Остановить поток считывания.
			 * <p>
			 * Переменная {@link #isRunned} принимает значение ложь.
			 * </p>
			 */
			public void stopThread()
			{
				synchronized (this)
				{	
					isRunned = false;
				}
			}
		}
		
		/**
		 * Получить данные полученные с устройства.
		 * <p>
		 * Если данные готовы, под блокировкой {@link #receivedQueue} все данные
		 * переносятся в новую локальную очередь.
		 * </p>
		 * <p>
		 * Данные удаляются из буфера {@link #receivedQueue}, флаг {@link #dataReady} снимается.
		 * </p>
		 * @return очередь полученных данных, пустая если данных нет
		 * @see #isDataReady()
		 * @see #dataReady
		 * @see #receivedQueue
		 */
		public Queue getData()
		{
			Queue queue = new Queue(32768);
				if(dataReady)
				{
					synchronized (receivedQueue)
					{
						while (receivedQueue.hasNext())
							queue.add(receivedQueue.get());
						// The queue is emptied inside the lock, so bytes added by the reader
						// cannot land between the copy and the clear.
						receivedQueue.Clear();
						dataReady = false;
					}
				}
				return queue;
		}
		
		/**
		 * Получить флаг, готовы ли данные от устройства
		 * <p>
		 * Данная функция - индикатор для готовности данных в буфере
		 * </p>
		 * @return значение {@link #dataReady}
		 */
		public boolean isDataReady()
		{
			return dataReady;
		}
			
	}
	
	/**
	 * Создание {@link USBDevice}
     * @return Новый Объект типа {@link USBDevice}
	 */
	public USBDevice createUSBDevice()
	{
		return new USBDevice();
	}
	
	/**
	 * Получить список доступных устройств USB
	 * <p>
	 * Список представляет из себя массив дескрипторов информации об устройствах USB, 
	 * подключенных в систему.
	 * </p>
	 * @param usbDevice устройство USB 
	 * @return массив дескрипторов информации об устройствах USB
	 * @throws IOException если список устройств не удалось получить
	 */
	public HIDDeviceInfo[] getUSBDevices(USBDevice usbDevice) throws IOException
	{
		try
		{
			// A manager is created on demand when the USBDevice constructor could not obtain one.
			if(usbDevice.hidManager == null)
				usbDevice.hidManager = HIDManager.getInstance();
			return usbDevice.hidManager.listDevices();
		}
		catch (IOException e)
		{
			LOG.error("can't get list of devices! ",e);
			// The original exception is only in the log. The rethrown one carries no cause.
			throw new IOException("can't get list of devices!");
		}
	 }
}
