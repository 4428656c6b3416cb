/*
 * Logs in as a mobile application and registers one shared instance as both event and command
 * listener. It then sends one command and keeps the JVM alive so that incoming events and commands
 * are printed and queued. It also loads System.properties from the working directory and prints
 * two of its settings, exiting with status -1 if the file cannot be read. Both listener callbacks
 * write into the same queue, so events and commands sit interleaved in the order they arrive.
 */
import com.elsalia.iot.device.CommandDispatcher;
import com.elsalia.iot.device.CommandListener;
import com.elsalia.iot.remoteapp.EventDispatcher;
import com.elsalia.iot.remoteapp.EventListener;
import com.elsalia.iot.service.ApplicationService;
import com.elsalia.iot.service.impl.ApplicationServiceImpl;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.MobileVo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SelfRemoteLoginTest implements EventListener, CommandListener {
	/**
	 * The single static instance given to both dispatchers in main.
	 */
	static SelfRemoteLoginTest selfRemoteLoginTest = new SelfRemoteLoginTest();

	/**
	 * Unbounded FIFO shared by processSysEvent and processSysCommand.
	 */
	private BlockingQueue<String> queueEvent = new LinkedBlockingQueue<String>();

	public static void main(String[] args) {
		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo1901111039@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		MobileVo mobileVo = new MobileVo();
		mobileVo.setCustomer(customerVo);
		mobileVo.setAppID("app1901111039");
		mobileVo.setMobileOS(ConstUtil.MOBILEOS);
		mobileVo.setMobileManufacturer("samsung");
		mobileVo.setMobileModel("NCSP35");
		mobileVo.setMobileToken("YOUR_PUSH_TOKEN_2");

		try {
			ApplicationService appService = new ApplicationServiceImpl();

			String responseMsg = appService.login(mobileVo);

			EventDispatcher.addEventListener(selfRemoteLoginTest);
			CommandDispatcher.addCommandListener(selfRemoteLoginTest);

			// replaceAll takes a regex. "\\\\" in source is the regex \\, which matches one
			// literal backslash, so every backslash is removed; for example {\"a\"} prints as
			// {"a"}.
			responseMsg = responseMsg.replaceAll("\\\\", "");
			System.out.println("responseMsg:" + responseMsg);

			String iovCommand = "{\"cmd\":[{\"opeator\":\"9\",\"ioaddress\":\"1\",\"eqaddress\":\"0\",\"type\":\"10\",\"data\":\"\"},{\"data\":\"7525752501\",\"eqaddress\":\"0\",\"ioaddress\":\"2\",\"opeator\":\"14\",\"type\":\"17\"}]}";
			appService.fireIoVCommand(iovCommand);

			// Resolved against the directory the JVM was started from, so the file must be there.
			String filepath = System.getProperty("user.dir") + "/System.properties";
			System.out.println("filepath: " + filepath);
			// init properties
			Properties props = new Properties();
			try {
				// try-with-resources closes the stream even if load throws.
				try (FileInputStream in = new FileInputStream(filepath)) {
					props.load(in);
				}
				// getProperty returns null for a missing key, which prints as "null".
				System.out.println("Bluemix-Server1: " + props.getProperty("Bluemix-Server"));
				System.out.println("keep-Alive-Interval1: " + props.getProperty("keep-Alive-Interval"));
			} catch (IOException e) {
				// Ends the whole JVM with status -1 before the keep-alive thread is started.
				System.err.println("Not able to read the properties file, exiting..");
				System.exit(-1);
			}

			System.out.println("==================");
		} catch (Exception ex) {
			// Any exception other than the properties IOException is printed here, and the
			// keep-alive thread below still starts.
			ex.printStackTrace();
		}

		// keeps the process alive so the listeners can receive messages
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// A non-daemon thread that loops forever. An interrupt only prints a message and
				// the loop carries on, so the process never exits on its own.
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						System.out.println("I'm interrupted!!");
					}
				}
			}
		});

		thread.start();
	}

	@Override
	public void processSysEvent(String sysEvent) {
		System.out.println("SelfRemoteLoginTest processSysEvent.");
		System.out.println(sysEvent);

		try {
			// If the thread is interrupted, the event is not queued and nothing is printed.
			queueEvent.put(sysEvent);
		} catch (InterruptedException ie) {
		}
	}

	@Override
	public void processSysCommand(String sysCommand) {
		System.out.println("SelfRemoteLoginTest processSysCommand.");
		System.out.println(sysCommand);

		try {
			// Commands go into the same queue as events, so a consumer cannot tell the two apart
			// by queue.
			queueEvent.put(sysCommand);
		} catch (InterruptedException ie) {
		}

	}

}
