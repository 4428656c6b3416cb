/*
 * Checks device login in its simplest form: builds customer and device value objects with a mail,
 * password and DCID, logs in through a new device service, and prints the raw response, or the
 * stack trace if login throws.
 */
import com.elsalia.iot.service.DeviceService;
import com.elsalia.iot.service.impl.DeviceServiceImpl;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;

public class DeviceLoginTest {

	public static void main(String[] args) {

		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo1901111039@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		DeviceVo deviceVo = new DeviceVo();
		deviceVo.setCustomer(customerVo);
		deviceVo.setDCID("dcid1901111039");

		try {
			DeviceService deviceService = new DeviceServiceImpl();

			String responseMsg = deviceService.login(deviceVo);

			System.out.println("responseMsg:" + responseMsg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
