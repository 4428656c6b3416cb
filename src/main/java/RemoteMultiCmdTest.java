/*
 * Logs in a range of numbered demo mobile apps concurrently and has each one send the same command
 * payload repeatedly. sendCommand builds a mail and app id from each user number and submits one
 * task per user to a 100-thread pool. Each task logs in on its own application service before
 * firing messageCount commands. main runs user 26 with 100 commands.
 */
import com.elsalia.iot.service.ApplicationService;
import com.elsalia.iot.service.impl.ApplicationServiceImpl;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.MobileVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteMultiCmdTest {
	public void sendCommand(int startUser, int endUser, int messageCount) {
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			ExecutorService service = Executors.newFixedThreadPool(100);

			System.out.println("The time is now " + sdf.format(new Date()) + " - start.");

			for (int c = startUser; c <= endUser; c++) {
				String seq = String.format("%02d", new Integer(c));
				System.out.println("seq: " + seq);

				final String mail = "demo1808" + seq + "@mail.example";
				final String appId = "app1808" + seq;

				// Submissions are spaced 30 ms apart so that the logins do not all start at once.
				Thread.currentThread().sleep(30);
				service.execute(new Runnable() {

					public void run() {
						try {
							// A new service per task, so no service state is shared between
							// threads.
							ApplicationService appService = new ApplicationServiceImpl();

							CustomerVo customerVo = new CustomerVo();
							customerVo.setMail(mail);
							customerVo.setPassword("YOUR_PASSWORD");

							MobileVo mobileVo = new MobileVo();
							mobileVo.setCustomer(customerVo);
							mobileVo.setAppID(appId);
							mobileVo.setMobileOS(ConstUtil.MOBILEOS);
							mobileVo.setMobileManufacturer("samsung");
							mobileVo.setMobileModel("SM-T285YD");
							mobileVo.setMobileToken("YOUR_PUSH_TOKEN");

							String responseMsg = appService.login(mobileVo);
							System.out.println("responseMsg:" + responseMsg);

							for (int i = 0; i < 1; i++) {
								// The outer loop runs once; commands are sent back to back with no
								// delay between them.
								for (int j = 1; j <= messageCount; j++) {
									// Failures are caught per command, so the remaining sends
									// still run.
									try {
										String iovCommand = "{\"cmd\":[{\"opeator\":\"9\",\"ioaddress\":\"1\",\"eqaddress\":\"0\",\"type\":\"10\",\"data\":\"\"},{\"data\":\"7525752501\",\"eqaddress\":\"0\",\"ioaddress\":\"2\",\"opeator\":\"14\",\"type\":\"17\"}]}";
										appService.fireIoVCommand(iovCommand);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
							System.out.println(mail + " send command done ...");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Each task prints this even if its login failed; the last such line marks
						// the end of the run.
						System.out.println("The time is now " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + " - end.");
					}
				});
			}
			// Queued tasks keep running after shutdown, and this method does not wait for them.
			service.shutdown();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo180826@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		MobileVo mobileVo = new MobileVo();
		mobileVo.setCustomer(customerVo);
		mobileVo.setAppID("app180826");
		mobileVo.setMobileOS(ConstUtil.MOBILEOS);
		mobileVo.setMobileManufacturer("apple");
		mobileVo.setMobileModel("iphone5");
		mobileVo.setMobileToken("YOUR_PUSH_TOKEN");

		new RemoteMultiCmdTest().sendCommand(26, 26, 100);
	}
}
