package com.altalix.smartlock.models;

public class NBCmsKeyDataModel{

	public String nbid;//nb设备id
	public String type;  //1 按时间 2 单次 表示新增的密码是单次密码还是常用密码
	public String pname;//密码昵称，自定义密码才有该值，Type=2 时 PName：N00 永久 N01 常用 N99 单次 Type=1 时 PName：G00 挂失密码 G01 胁迫密码
	public String password;//密码 型字符，必须传
	public String npid;//主键ID
	public String timeStr;//有效期时长（单位:分钟）仅在type=1时有效
	public long crateTime;//创建时间（UTC,单位毫秒）
}
