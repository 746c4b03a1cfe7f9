/*
 * Shows an order's progress as five stages, each with a dot, a label and a time view, joined by
 * four lines between consecutive stages. setTimeLine relabels the stages for type 2 or 4. Then,
 * for each TimeLine whose stamp is 1 to 5, it shows that stage's time and, unless isCancle is set,
 * colours the stage and the line leading into it blue. isCancle is read only while rendering, so
 * setIsCancle must come before setTimeLine to have effect. initViews looks the views up once,
 * right after the layout is inflated.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.TimeLine;

import java.util.List;

/**
 * 时间轴自定义view
 */
public class TimeLineLayout extends LinearLayout {


    private View customerAffirmDot;
    private View brokerAffirmDot;
    private View affirm4sDot;
    private View invoiceDot;
    private View orderCreateDot;

    private View createToCustomerLine;
    private View customerToBrokerLine;
    private View brokerTo4sLine;
    private View fourSToInvoiceLine;

    private TextView orderCreateTimeView;
    private TextView customerAffirmTimeView;
    private TextView brokerAffirmTimeView;
    private TextView affirm4sTimeView;
    private TextView invoiceTimeView;

    private TextView orderCreateView;
    private TextView customerAffirmView;
    private TextView brokerAffirmView;
    private TextView affirm4sView;
    private TextView invoiceView;

    /**
     * When true, rendering still fills in the stage times but changes no colours.
     */
    public boolean isCancle = false;

    public TimeLineLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_time_line, this);
        initViews();
    }

    public TimeLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors inflate the same layout into this view before initViews, which needs
        // the inflated children.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_time_line, this);
        initViews();
    }

    /**
     * Renders immediately. Nothing resets the views from an earlier call, so a second call can
     * only add times and highlighting.
     */
    public void setTimeLine(List<TimeLine> timeLines, int type){
        renderTimeLine(timeLines, type);
    }

    public void setIsCancle(boolean isCancle){
        this.isCancle = isCancle;
    }

    //初始化控件
    private void initViews(){
        customerAffirmDot = findViewById(R.id.dot_customer_affirm);
        brokerAffirmDot  = findViewById(R.id.dot_broker_affirm);
        affirm4sDot = findViewById(R.id.dot_4s_affirm);
        invoiceDot = findViewById(R.id.dot_invoice);
        orderCreateDot = findViewById(R.id.dot_order_create);

        createToCustomerLine = findViewById(R.id.line_createtocustomer);
        customerToBrokerLine = findViewById(R.id.line_customertobroker);
        brokerTo4sLine = findViewById(R.id.line_brokerto4s);
        fourSToInvoiceLine = findViewById(R.id.line_4stoinvoice);

        orderCreateTimeView = (TextView) findViewById(R.id.tv_time_order_create);
        customerAffirmTimeView = (TextView) findViewById(R.id.tv_time_customer_affirm);
        brokerAffirmTimeView = (TextView) findViewById(R.id.tv_time_broker_affirm);
        affirm4sTimeView = (TextView) findViewById(R.id.tv_time_4s_affirm);
        invoiceTimeView = (TextView) findViewById(R.id.tv_time_invoice);

        orderCreateView = (TextView) findViewById(R.id.tv_order_create);
        customerAffirmView = (TextView) findViewById(R.id.tv_customer_affirm);
        brokerAffirmView = (TextView) findViewById(R.id.tv_broker_affirm);
        affirm4sView = (TextView) findViewById(R.id.tv_4s_affirm);
        invoiceView = (TextView) findViewById(R.id.tv_invoice);

    }


    /**
     * 对时间轴进行渲染
     * @param timeLines
     */
    private void renderTimeLine(List<TimeLine> timeLines, int type) {
        int blueColor = getResources().getColor(R.color.timeline_blue);
        final Drawable blueDrawable = getResources().getDrawable(R.drawable.timeline_has);
        // Types other than 2 and 4 keep the labels the layout already has.
        switch (type){
            case 2:
                orderCreateView.setText(getResources().getString(R.string.timeline_order_create_shop));
                customerAffirmView.setText(getResources().getString(R.string.timeline_customer_affirm_shop));
                brokerAffirmView.setText(getResources().getString(R.string.timeline_broker_affirm_shop));
                affirm4sView.setText(getResources().getString(R.string.timeline_4s_affirm_shop));
                invoiceView.setText(getResources().getString(R.string.timeline_invoice_shop));
                break;
            case 4:
                orderCreateView.setText(getResources().getString(R.string.timeline_order_create_usedcar));
                customerAffirmView.setText(getResources().getString(R.string.timeline_customer_affirm_usedcar));
                brokerAffirmView.setText(getResources().getString(R.string.timeline_broker_affirm_usedcar));
                affirm4sView.setText(getResources().getString(R.string.timeline_4s_affirm_usedcar));
                invoiceView.setText(getResources().getString(R.string.timeline_invoice_usedcar));
                break;
            default:
                break;

        }
        // Entries are applied in list order, so a repeated stamp overwrites the earlier time and
        // an unknown stamp is ignored. Each stage is handled on its own, so stamp 3 without stamp
        // 2 still colours stage 3 and its incoming line.
        for (TimeLine timeLine : timeLines) {
            switch (timeLine.getStamp()) {
                case 1:
                    // The first stage has no incoming line, so only its dot and texts are
                    // coloured.
                    if (!isCancle) {
                        orderCreateDot.setBackgroundDrawable(blueDrawable);
                        orderCreateView.setTextColor(blueColor);
                        orderCreateTimeView.setTextColor(blueColor);
                    }
                    // The time is made visible whatever the cancel state.
                    orderCreateTimeView.setVisibility(View.VISIBLE);
                    orderCreateTimeView.setText(timeLine.getTime());
                    break;
                case 2:
                    if (!isCancle){
                        customerAffirmDot.setBackgroundDrawable(blueDrawable);
                        // The line from stage 1 to stage 2 is coloured together with stage 2.
                        createToCustomerLine.setBackgroundColor(blueColor);
                        customerAffirmView.setTextColor(blueColor);
                        customerAffirmTimeView.setTextColor(blueColor);
                    }
                    customerAffirmTimeView.setVisibility(View.VISIBLE);
                    customerAffirmTimeView.setText(timeLine.getTime());
                    break;
                case 3:
                    if (!isCancle) {
                        brokerAffirmDot.setBackgroundDrawable(blueDrawable);
                        customerToBrokerLine.setBackgroundColor(blueColor);
                        brokerAffirmView.setTextColor(blueColor);
                        brokerAffirmTimeView.setTextColor(blueColor);
                    }
                    brokerAffirmTimeView.setVisibility(View.VISIBLE);
                    brokerAffirmTimeView.setText(timeLine.getTime());
                    break;
                case 4:
                    if (!isCancle) {
                        affirm4sDot.setBackgroundDrawable(blueDrawable);
                        brokerTo4sLine.setBackgroundColor(blueColor);
                        affirm4sView.setTextColor(blueColor);
                        affirm4sTimeView.setTextColor(blueColor);
                    }
                    affirm4sTimeView.setVisibility(View.VISIBLE);
                    affirm4sTimeView.setText(timeLine.getTime());
                    break;
                case 5:
                    if (!isCancle) {
                        invoiceDot.setBackgroundDrawable(blueDrawable);
                        // The line between the fourth and fifth stages turns blue only when the
                        // fifth stage is reached.
                        fourSToInvoiceLine.setBackgroundColor(blueColor);
                        invoiceView.setTextColor(blueColor);
                        invoiceTimeView.setTextColor(blueColor);
                    }
                    invoiceTimeView.setVisibility(View.VISIBLE);
                    invoiceTimeView.setText(timeLine.getTime());
                    break;
            }
        }
    }
}
