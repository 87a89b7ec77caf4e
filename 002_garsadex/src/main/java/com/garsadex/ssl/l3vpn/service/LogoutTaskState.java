/*
 * A mutable record of the logout task's progress and reason, which the controller updates in
 * place. The constructor starts it at TASK_FINISHED with NONE. reset sets TASK_PRE_EXECUTED and
 * NONE, the same state svpnLogout sets before it queues a logout task.
 */
package com.garsadex.ssl.l3vpn.service;

import com.garsadex.ssl.common.AsyncTask.AsyncTaskState;

public class LogoutTaskState {
	
	/** 注销类型 */
	public enum LogoutType {
		NONE,						// 无原因，退出SDK，释放资源 
		L3VPN_LOGOUT,				// VPN内部操作导致的注销
		ACTIVE_LOGOUT,				// 用户主动注销
		SVR_CMD_LOGOUT,				// 服务端命令注销
		VPN_MODE_CHANGE_LOGOUT, 	// VPN模式变更注销
		VPN_REVOKE_LOGOUT,			// VPN权限撤销导致的注销
		MDM_ENABLE_LOGOUT,			// MDM控制
		DEVICE_ILLEGAL_LOGOUT,		// 内置设别认证失败后，注销（原因为设备异常）
	}
	
	/** 任务执行状态 */
	public AsyncTaskState taskState;
	
	/** 注销类型 */
	public LogoutType logoutType;
	
	/**
	 * 构造函数： 注销任务状态初始化
	 */
	public LogoutTaskState() {
		
		taskState = AsyncTaskState.TASK_FINISHED;
		logoutType = LogoutType.NONE;
	}
	
	/**
	 * 注销信息变量重置
	 */
	public void reset() {
		
		taskState = AsyncTaskState.TASK_PRE_EXECUTED;
		logoutType = LogoutType.NONE;
	}
}
