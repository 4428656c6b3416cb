/*
 * Logs a device in and then asks the same device service instance for the floor plan GUID,
 * printing both responses. If either call throws, the stack trace is printed instead.
 */
import com.elsalia.iot.service.DeviceService;
import com.elsalia.iot.service.impl.DeviceServiceImpl;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;

public class DeviceFloorPlanTest {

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

			// responseMsg is reused here; the login response has already been printed.
			responseMsg = deviceService.getFloorPlanGUID();
			System.out.println("FloorPlanGUID:" + responseMsg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
