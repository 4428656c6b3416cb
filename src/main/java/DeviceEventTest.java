/*
 * Logs a device in, waits thirty seconds, fires the contents of Event.json as device events thirty
 * times, and finally sends one inline event payload. The file is read before login, so if readFile
 * throws, no login happens. Any exception stops the remaining sends and is printed.
 */
import com.elsalia.iot.service.DeviceService;
import com.elsalia.iot.service.impl.DeviceServiceImpl;
import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;

public class DeviceEventTest {

	public static void main(String[] args) {

		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo1901111039@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		DeviceVo deviceVo = new DeviceVo();
		deviceVo.setCustomer(customerVo);
		deviceVo.setDCID("dcid1901111039");

		try {
			String eventJsonFile = CommonUtil.readFile("Event.json");

			DeviceService deviceService = new DeviceServiceImpl();

			String responseMsg = deviceService.login(deviceVo);

			System.out.println("responseMsg:" + responseMsg);

			// sleep is static, so calling it through the current thread reference still pauses
			// this thread, here for 30000 ms, before any event is sent.
			Thread.currentThread().sleep(30000);

			// The same file payload is sent 30 times back to back, with no delay between calls.
			for (int i = 0; i < 30; i++) {
				deviceService.fireIoVEvents(eventJsonFile);
			}

			// A "receive" array of four entries, each carrying data, eqaddress, ioaddress, msg,
			// result and type fields.
			String singleEvent = "{\"receive\":[{\"data\":\"3C00\",\"eqaddress\":\"128\",\"ioaddress\":\"8\",\"msg\":[{\"id\":\"39\"}],\"result\":\"0\",\"type\":\"25\"},{\"data\":\"EF00\",\"eqaddress\":\"128\",\"ioaddress\":\"2\",\"msg\":[{\"id\":\"31\"}],\"result\":\"0\",\"type\":\"6\"},{\"data\":\"0F0000000F1000\",\"eqaddress\":\"128\",\"ioaddress\":\"2\",\"msg\":[{\"id\":\"29\"}],\"result\":\"0\",\"type\":\"29\"},{\"data\":\"02\",\"eqaddress\":\"128\",\"ioaddress\":\"2\",\"msg\":[{\"id\":\"21\"}],\"result\":\"0\",\"type\":\"3\"}]}";
			deviceService.fireIoVEvents(singleEvent);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
