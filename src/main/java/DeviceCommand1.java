/*
 * Logs a device in, then registers a shared listener with the command dispatcher so that system
 * commands for the device are printed and queued. main builds the customer and device value
 * objects, logs in, prints the response, and only then adds the listener. If any step throws, the
 * exception is printed and the listener is never registered.
 */
import com.elsalia.iot.device.CommandDispatcher;
import com.elsalia.iot.device.CommandListener;
import com.elsalia.iot.service.DeviceService;
import com.elsalia.iot.service.impl.DeviceServiceImpl;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceCommand1 implements CommandListener {
	/**
	 * The static instance that main passes to the dispatcher.
	 */
	static DeviceCommand1 deviceCommand1 = new DeviceCommand1();
	static DeviceCommand1 deviceCommand1b = new DeviceCommand1();

	/**
	 * Unbounded FIFO, so put never waits for free space.
	 */
	private BlockingQueue<String> queueCommand = new LinkedBlockingQueue<String>();

	public static void main(String[] args) throws Exception {
		System.out.println("Send Event - status-event");

		CustomerVo customerVo = new CustomerVo();
		customerVo.setMail("demo1812060937@mail.example");
		customerVo.setPassword("YOUR_PASSWORD");

		DeviceVo deviceVo = new DeviceVo();
		deviceVo.setCustomer(customerVo);
		deviceVo.setDCID("dcid1812060937");

		try {
			DeviceService deviceService = new DeviceServiceImpl();

			String responseMsg = deviceService.login(deviceVo);

			System.out.println("responseMsg:" + responseMsg);

			CommandDispatcher.addCommandListener(deviceCommand1);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void processSysCommand(String sysCommand) {
		System.out.println("DeviceCommand1 processSysCommand.");
		System.out.println(sysCommand);

		try {
			// Each command is buffered in arrival order. If the thread is interrupted, the command
			// is not queued and nothing is printed.
			queueCommand.put(sysCommand);
		} catch (InterruptedException ie) {
		}
	}
}
