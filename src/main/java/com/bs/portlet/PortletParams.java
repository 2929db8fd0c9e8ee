package com.bs.portlet;

/**
 * 程序的参数配置类
 */
public class PortletParams{
    /** 应用端口，8210 */
    public int 		Port        = 8210;
    /** 应用超时 */
    public int 		Timeout	    = 65;
    /** 应用最小并发线程 */
    public int 		minThread   = 5;
    /** 应用最大并发线程 */
    public int 		maxThread   = 20;
    /** 应用最大连接数 */
    public int 		maxCount = 100;
    /** 0=验证CRL,1=不验证 */
    public int		crlType     = 1;
    /** 0=NA,1=YES 是否采用域传输协议 */
    public int		encType	    = 0;
    /** 0=应用CCL,1=不用，证书规范类型 */
    public int		useCCL	    = 1;
    /** 由客户端设置修改的事件标识 */
    public String	update	    = "PortletParams";
}
