/*
 * Contract for the application-side client: connect with platform application credentials,
 * register and log in a mobile user, send commands, read floor plan data, update notification
 * flags and passwords, then log out and disconnect. Several operations come in pairs where one
 * overload also takes a server host. All operations except disconnect return a String.
 */
package com.elsalia.iot.service;

import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DealerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.IBApplicationVo;
import com.elsalia.iot.vo.MobileVo;

public interface ApplicationService
{
    String connect(IBApplicationVo application) throws Exception;

    String register( DealerVo dealer, MobileVo mobile, CustomerVo customer, DeviceVo device ) throws Exception;

    /**
     * Same as the register above, with the server host passed in explicitly.
     */
    String register( String bluemixHost, DealerVo dealer, MobileVo mobile, CustomerVo customer, DeviceVo device ) throws Exception;

    String login( String bluemixHost, MobileVo mobile ) throws Exception;

    String login( MobileVo mobile ) throws Exception;

    String fireIoVCommand( String command ) throws Exception;

    String getFloorPlanValue();

    String getFloorPlanGUID();

    void disconnect() throws Exception;

    String logout() throws Exception;

    String fireIoVStatusCommand() throws Exception;

    String updateNotificationFlag( MobileVo mobile ) throws Exception;

    String updateNotificationFlag( String bluemixHost, MobileVo mobile ) throws Exception;

    String getLocalFloorPlan() throws Exception;

    String updatePassword( CustomerVo cusName, String newpassword ) throws Exception;

    String forgetPassword( String bluemixHost, CustomerVo cusName ) throws Exception;
}
