/*
 * Logs in a range of numbered demo devices concurrently and has each one send the same event
 * payload repeatedly. sendEvent derives a mail and DCID from each user number and queues one task
 * per user on a 100-thread pool. Each task logs in on its own service instance before firing
 * messageCount events. main runs a single user, number 26, with 300 events.
 */
import com.elsalia.iot.service.DeviceService;
import com.elsalia.iot.service.impl.DeviceServiceImpl;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceMultiEventTest {
	/**
	 * startUser and endUser are inclusive. If startUser is greater than endUser, no task is queued
	 * and the pool is shut down at once.
	 */
	public void sendEvent(int startUser, int endUser, int messageCount) {
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			// At most 100 users run at the same time; further tasks wait in the pool's queue.
			ExecutorService service = Executors.newFixedThreadPool(100);

			System.out.println("The time is now " + sdf.format(new Date()) + " - start.");

			for (int c = startUser; c <= endUser; c++) {
				// Zero-pads to two digits: 5 gives "05" and 26 gives "26"; numbers of 100 and
				// above keep all their digits.
				String seq = String.format("%02d", new Integer(c));
				System.out.println("seq: " + seq);

				final String mail = "demo1808" + seq + "@mail.example";
				final String dcid = "dcid1808" + seq;

				// A 30 ms pause between submissions staggers the logins.
				Thread.currentThread().sleep(30);
				service.execute(new Runnable() {

					public void run() {
						try {
							// Each task creates its own service, so no service instance is shared
							// across threads.
							DeviceService deviceService = new DeviceServiceImpl();

							CustomerVo customerVo = new CustomerVo();
							customerVo.setMail(mail);
							customerVo.setPassword("YOUR_PASSWORD");

							DeviceVo deviceVo = new DeviceVo();
							deviceVo.setCustomer(customerVo);
							deviceVo.setDCID(dcid);

							String responseMsg = deviceService.login(deviceVo);
							System.out.println("responseMsg:" + responseMsg);

							// The outer loop runs once; the inner loop sends messageCount events,
							// with j running from 1 to messageCount.
							for (int i = 0; i < 1; i++) {
								for (int j = 1; j <= messageCount; j++) {
									// Catching per event means one failed send is printed without
									// ending the rest of the loop.
									try {
										String singleEvent = "{\"receive\":[{\"data\":\"2D00\",\"eqaddress\":\"128\",\"ioaddress\":\"8\",\"msg\":[],\"result\":\"0\",\"type\":\"25\"},{\"data\":\"EF00\",\"eqaddress\":\"128\",\"ioaddress\":\"2\",\"msg\":[],\"result\":\"0\",\"type\":\"6\"},{\"data\":\"0F0000000F1000\",\"eqaddress\":\"128\",\"ioaddress\":\"0\",\"msg\":[],\"result\":\"0\",\"type\":\"29\"},{\"data\":\"02\",\"eqaddress\":\"128\",\"ioaddress\":\"2\",\"msg\":[],\"result\":\"0\",\"type\":\"3\"}]}";
										deviceService.fireIoVEvents(singleEvent);

									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
							System.out.println(mail + " send event done ...");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Every task prints this, even when login threw, so the last "end" line
						// marks when the whole run finished.
						System.out.println("The time is now " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + " - end.");
					}
				});

			}
			// shutdown refuses new tasks but lets queued ones finish; sendEvent returns without
			// waiting for them.
			service.shutdown();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo180824@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		DeviceVo deviceVo = new DeviceVo();
		deviceVo.setCustomer(customerVo);
		deviceVo.setDCID("dcid180824");

		String responseMsg = "";
		// Returns once all tasks are submitted; the logins and sends continue on pool threads.
		new DeviceMultiEventTest().sendEvent(26, 26, 300);
		try {
			System.out.println("responseMsg:" + responseMsg);

			for (int i = 1; i < 2; i++) {
				String s = "{\"receive\":[{\"data\":\"0" + i
						+ "\",\"eqaddress\":\"128\",\"ioaddress\":\"8\",\"msg\":[],\"result\":\"0\",\"type\":\"3\"},{\"data\":\"EF00\",\"eqaddress\":\"128\",\"ioaddress\":\"2\",\"msg\":[],\"result\":\"0\",\"type\":\"6\"},{\"data\":\"0300\",\"eqaddress\":\"128\",\"ioaddress\":\"2\",\"msg\":[],\"result\":\"0\",\"type\":\"24\"},{\"data\":\"02\",\"eqaddress\":\"128\",\"ioaddress\":\"2\",\"msg\":[],\"result\":\"0\",\"type\":\"3\"}]}";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
