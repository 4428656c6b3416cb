/*
 * Logs in as a mobile application, then reads floor plan data through the application service: the
 * local floor plan, its GUID and its value, printing each one. All three reads use the instance
 * that has just logged in. Any exception stops the sequence and its stack trace is printed.
 */
import com.elsalia.iot.service.ApplicationService;
import com.elsalia.iot.service.impl.ApplicationServiceImpl;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.MobileVo;

public class RemoteFloorPlanTest {
	public static void main(String[] args) {

		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo1901111039@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		// Carries the customer, app id, OS constant, manufacturer, model and push token that are
		// sent with login.
		MobileVo mobileVo = new MobileVo();
		mobileVo.setCustomer(customerVo);
		mobileVo.setAppID("app1901111039");
		mobileVo.setMobileOS(ConstUtil.MOBILEOS);
		mobileVo.setMobileManufacturer("apple");
		mobileVo.setMobileModel("iphone5");
		mobileVo.setMobileToken("YOUR_PUSH_TOKEN");

		try {
			ApplicationService appService = new ApplicationServiceImpl();

			String responseMsg = appService.login(mobileVo);

			System.out.println("responseMsg:" + responseMsg);

			System.out.println("================== RemoteLoginTest Get Local Floor Plan:");
			// Printed between matching separator lines so that a multi-line plan stands out in the
			// console.
			String localFloorPlan = appService.getLocalFloorPlan();
			System.out.println(localFloorPlan);
			System.out.println("================== RemoteLoginTest Get Local Floor Plan:");

			System.out.println("getFloorPlanGUID: " + appService.getFloorPlanGUID());
			System.out.println("==================");

			System.out.println("getFloorPlanValue: " + appService.getFloorPlanValue());
			System.out.println("==================");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
