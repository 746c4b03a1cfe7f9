/*
 * Extends Order with the full detail of one order: pricing, coupon, invoice, contract, timeline,
 * used-car data, payment option, dealer, city and colors. The setBrand, setSerial, setStyle,
 * setCity, setExColor, setInColor and setDealer methods copy chosen values from catalog objects
 * into this object, some into inherited fields. Each of them ignores a null argument and leaves
 * the earlier values untouched. Getters normalize their output: many pass through
 * StringUtils.orEmpty, the two price getters cut to two decimals, and the color getters substitute
 * display defaults.
 */
package com.drarono.cheguwen.bean;

import android.text.TextUtils;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class OrderDetail extends Order implements Serializable {
    String refer_price;
    String transaction_price;
    String commission;
    String invoice_num;
    String invoice_photo;
    String activity_content;
    String discount_price;
    int coupon_id;
    int coupon_type;
    int coupon_value;
    String contract_photo;
    List<TimeLine> order_timeline;
    String invoice_rejection_reason;
    int taoche_ucar_id;
    String vehicle_registration;
    String invoice_registration_item;
    String vehicle_registration_info;
    String taoche_car_age;
    int taoche_car_year;
    String taoche_car_seller_name;
    String taoche_car_ucar_info_url;
    String car_appoint_time;
    UsedCarClientBean taoche_clue;
    int taoche_clue_id;
    String car_style_msrp;
    String pay_code;
    String pay_name;
    String pay_amount;
    String mbrand_id;
    String city_name;
    String dealer_name;
    String product_name;
    int product_id;
    int project_id;
    String exterior_color;
    String interior_color;
    String exterior_color_rgb;
    String interior_color_rgb;
    /**
     * setDealer stores the dealer's refer price here and also in refer_price; dealer_price has no
     * getter in this class.
     */
    String dealer_price; // 参考价
    String dealer_nodata;

    public String getContract_photo() {
        return contract_photo;
    }

    public int getCoupon_value() {
        return coupon_value;
    }

    public int getCoupon_type() {
        return coupon_type;
    }

    public int getCoupon_id() {
        return coupon_id;
    }

    public String getCar_appoint_time() {
        return car_appoint_time;
    }

    public String getTaoche_car_ucar_info_url() {
        return taoche_car_ucar_info_url;
    }

    public UsedCarClientBean getTaoche_clue() {
        return taoche_clue;
    }


    public String getTaoche_car_seller_name() {
        return StringUtils.orEmpty(taoche_car_seller_name);
    }


    public String getVehicle_registration() {
        return StringUtils.orEmpty(vehicle_registration);
    }

    public String getVehicle_registration_info() {
        return StringUtils.orEmpty(vehicle_registration_info);
    }

    public String getInvoice_registration_item() {
        return StringUtils.orEmpty(invoice_registration_item);
    }


    public int getTaoche_ucar_id() {
        return taoche_ucar_id;
    }

    public int getTaoche_clue_id() {
        return taoche_clue_id;
    }

    public String getTaoche_car_age() {
        return taoche_car_age;
    }

    public int getTaoche_car_year() {
        return taoche_car_year;
    }

    public void setActivity_content(String activity_content) {
        this.activity_content = activity_content;
    }


    public String getPay_code() {
        return StringUtils.orEmpty(pay_code);
    }


    public String getPay_name() {
        return StringUtils.orEmpty(pay_name);
    }


    /**
     * Unlike pay code and pay name, the amount is returned without StringUtils.orEmpty, so it may
     * be null.
     */
    public String getPay_amount() {
        return pay_amount;
    }


    /**
     * Cuts off, without rounding, everything past two digits after the first dot. For "12.3456"
     * the dot is at index 2 and the length is 7, so 7-1-2=4 is greater than 2 and the result is
     * the first 5 characters, "12.34". "12.3" or a value with no dot is returned unchanged, and
     * null becomes "".
     */
    public String getRefer_price() {
        String price = refer_price == null ? "" : refer_price;
        if (price.contains(".") && price.length() - 1 - price.indexOf(".") > 2) {
            return price.subSequence(0, price.indexOf(".") + 3).toString();
        } else {
            return price;
        }
    }

    public String getActivity_content() {
        return StringUtils.orEmpty(activity_content);
    }


    /**
     * Copies brand id and name together; a null brand leaves both as they were.
     */
    public void setBrand(CarBrand brand) {
        if (brand != null) {
            this.mbrand_id = brand.getMbrand_id();
            this.mbrand_name = brand.getMbrand_name();
        }
    }

    public void setSerial(CarSeries series) {
        if (series != null) {
            this.serial_name = series.getSerial_name();
        }
    }

    /**
     * Fills style id, msrp, name, image, year name and discount price from one CarStyle;
     * car_style_img takes the style's logo value.
     */
    public void setStyle(CarStyle style) {
        if (style != null) {
            this.car_style_id = style.getCar_style_id();
            this.car_style_msrp = style.getCar_style_msrp();
            this.car_style_name = style.getCar_style_name();
            this.car_style_img = style.getCar_style_logo();
            this.car_year_name = style.getCar_style_year();
            this.discount_price = style.getDiscount_price();
        }
    }

    public void setCity(City city) {
        if (city != null) {
            this.city_id = city.getCity_id();
            this.city_name = city.getCity_name();
        }
    }

    public void setExColor(CarColor color) {
        if (color != null) {
            this.exterior_color = color.getColor_name();
            this.exterior_color_id = color.getColor_id();
            this.exterior_color_rgb = color.getRgb();
        }
    }

    public void setInColor(CarColor color) {
        if (color != null) {
            this.interior_color = color.getColor_name();
            this.interior_color_id = color.getColor_id();
            this.interior_color_rgb = color.getRgb();
        }
    }

    /**
     * Copies dealer, product, project and price values, storing the dealer's refer price in both
     * dealer_price and refer_price. Payment code, name and amount come only from the first entry
     * of the pay type list, and they keep their earlier values when that list is null or empty.
     */
    public void setDealer(CarDealer dealer) {
        if (dealer != null) {
            this.dealer_id = dealer.getDealer_id();
            this.dealer_name = dealer.getDealer_full_name();
            this.dealer_nodata = dealer.getNo_data();
            this.dealer_price = dealer.getRefer_price();
            this.product_id = dealer.getProduct_id();
            this.product_name = dealer.getProduct_name();
            this.project_id = dealer.getProject_id();
            this.refer_price = dealer.getRefer_price();
            if (dealer.getPay_type_list() != null && !dealer.getPay_type_list().isEmpty()) {
                this.pay_code = dealer.getPay_type_list().get(0).getCode();
                this.pay_name = dealer.getPay_type_list().get(0).getName();
                this.pay_amount = dealer.getPay_type_list().get(0).getAmount();

            }
        }
    }

    /**
     * A null or empty name, or the placeholder 无颜色, is shown as 无; any other name is returned as
     * stored.
     */
    public String getExterior_color() {
        if (TextUtils.isEmpty(exterior_color) || exterior_color.equals("无颜色")) {
            return "无";
        } else {
            return exterior_color;
        }
    }

    /**
     * A missing rgb falls back to "#FFFFFFFF", which in Android's #AARRGGBB notation is opaque
     * white.
     */
    public String getExterior_color_rgb() {
        if (TextUtils.isEmpty(exterior_color_rgb)) {
            return "#FFFFFFFF";
        } else {
            return exterior_color_rgb;
        }
    }

    /**
     * Same rules as getExterior_color, applied to the interior name.
     */
    public String getInterior_color() {
        if (TextUtils.isEmpty(interior_color) || interior_color.equals("无颜色")) {
            return "无";
        } else {
            return interior_color;
        }
    }

    /**
     * Same white fallback as the exterior rgb.
     */
    public String getInterior_color_rgb() {
        if (TextUtils.isEmpty(interior_color_rgb)) {
            return "#FFFFFFFF";
        } else {
            return interior_color_rgb;
        }
    }

    public String getDealer_name() {
        return StringUtils.orEmpty(dealer_name);
    }

    public String getDealer_nodata() {
        return StringUtils.orEmpty(dealer_nodata);
    }


    public String getCity_name() {
        return StringUtils.orEmpty(city_name);
    }


    //成交金额
    public String getTransaction_price() {
        return StringUtils.orEmpty(transaction_price);
    }

    public void setTransaction_price(String transaction_price) {
        this.transaction_price = transaction_price;
    }

    //佣金
    public String getCommission() {
        return StringUtils.orEmpty(commission);
    }


    //发票号码
    public String getInvoice_num() {
        return StringUtils.orEmpty(invoice_num);
    }

    public void setInvoice_num(String invoice_num) {
        this.invoice_num = invoice_num;
    }


    //发票照片
    public String getInvoice_photo() {
        return StringUtils.orEmpty(invoice_photo);
    }

    public void setInvoice_photo(String invoice_photo) {
        this.invoice_photo = invoice_photo;
    }

    //车型参考价
    public String getCar_style_msrp() {
        // Same two-decimal cut as getRefer_price: "199800.005" becomes "199800.00", while "199800"
        // is returned unchanged.
        String msrp = car_style_msrp == null ? "" : car_style_msrp;
        if (msrp.contains(".") && msrp.length() - 1 - msrp.indexOf(".") > 2) {
            return msrp.subSequence(0, msrp.indexOf(".") + 3).toString();
        } else {
            return msrp;
        }
    }


    //拒绝发票原因
    public String getInvoice_rejection_reason() {
        return StringUtils.orEmpty(invoice_rejection_reason);
    }


    //折扣费用
    public String getDiscount_price() {
        return StringUtils.orEmpty(discount_price);
    }

    /**
     * Returns the stored list, possibly null; no empty list is created here.
     */
    public List<TimeLine> getOrder_timeline() {
        return order_timeline;
    }

    //产品名称
    public String getProduct_name() {
        return StringUtils.orEmpty(product_name);
    }

    public int getProduct_id() {
        return product_id;
    }

    public int getProject_id() {
        return project_id;
    }

    public void setOrder_timeline(List<TimeLine> order_timeline) {
        this.order_timeline = order_timeline;
    }


}
