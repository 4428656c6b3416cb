/*
 * Logs in a mobile application for one demo customer and prints the server response. Unlike the
 * other mobile login runs, it also sets an app version on the mobile value object before login.
 */
import com.elsalia.iot.service.ApplicationService;
import com.elsalia.iot.service.impl.ApplicationServiceImpl;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.MobileVo;

public class RemoteLoginTest {
	public static void main(String[] args) {

		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo180824@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		MobileVo mobileVo = new MobileVo();
		mobileVo.setCustomer(customerVo);
		mobileVo.setAppID("app180824");
		mobileVo.setMobileOS(ConstUtil.MOBILEOS);
		mobileVo.setMobileManufacturer("samsung");
		mobileVo.setMobileModel("NCSP35");
		mobileVo.setMobileToken("!@#ASDF213!@#");
		mobileVo.setAppVersion("2.3.11");

		try {
			ApplicationService appService = new ApplicationServiceImpl();

			// Any exception from login is printed and main ends normally.
			String responseMsg = appService.login(mobileVo);

			System.out.println("responseMsg:" + responseMsg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
