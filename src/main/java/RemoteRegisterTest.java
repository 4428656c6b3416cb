/*
 * Registers a customer in a single call that links a dealer, a mobile application and a device,
 * then prints the response. The dealer is set by name only and the device by DCID only. The
 * customer is passed both on its own and inside the mobile value object.
 */
import com.elsalia.iot.service.ApplicationService;
import com.elsalia.iot.service.impl.ApplicationServiceImpl;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DealerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.MobileVo;

public class RemoteRegisterTest {
	public static void main(String[] args) {

		DealerVo dealerVo = new DealerVo();
		dealerVo.setName("FAE");

		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo1901111039@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		MobileVo mobileVo = new MobileVo();
		mobileVo.setCustomer(customerVo);
		mobileVo.setAppID("app1901111039");
		mobileVo.setMobileOS(ConstUtil.MOBILEOS);
		mobileVo.setMobileManufacturer("samsung");
		mobileVo.setMobileModel("NCSP35");
		mobileVo.setMobileToken("!@#ASDF213!@#");

		DeviceVo deviceVo = new DeviceVo();
		deviceVo.setDCID("dcid1901111039");

		try {
			ApplicationService appService = new ApplicationServiceImpl();

			// Any exception from registration is printed and main returns normally.
			String responseMsg = appService.register(dealerVo, mobileVo, customerVo, deviceVo);

			System.out.println("responseMsg:" + responseMsg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
