package com.pos.standalone.data.model;

/**
 * 会员（对应 /api/members 的响应体）。
 */
public class Member {

    /** 手机号。 */
    public String phone;
    /** 姓名。 */
    public String name;
    /** 积分余额。 */
    public double points;
    /** 余额。 */
    public double balance;
    /**
     * 等级折扣，默认 100。
     */
    public double categoryDiscount = 100;
    /** 等级。 */
    public String category;
    /** 等级是否用会员价。 */
    public boolean categoryUseMemberPrice;
    /** 注册渠道（null=未记录）。 */
    public String regSource;
    /** 注册操作人。 */
    public String regOperator;
    /** 注册时间。 */
    public String createTime;
}
