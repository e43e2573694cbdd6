/*
 * Shows a fixed list of 18 help questions. Tapping one opens AnswerProblemActivity with that row's
 * index under "position".
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.base.BasicActivity;

public class CommonProblemActivity extends BasicActivity {

    private ListView problemList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);

        problemList= (ListView) findViewById(R.id.lv_problem);
        // The index sent on tap is the position in this array, so inserting or reordering
        // questions changes the index each question sends.
        String []questions=new String[]{"方数是什么意思？",
                "小会最多支持多少方通话？","多方通话是怎么计费的？","充值不到账怎么办？","我打电话会消耗流量吗？",
                "使用小会时会扣本机话费吗? "
                ,"小会控制界面的会议时长是否为我的通话时长，按照这个时间计费吗？"
                ,"如何控制通话？如何知道哪些人已进入通话，哪些人还没有？"
                ,"发起通话时对方听不到声音？","打电话有杂音或听不清怎么办？","拨打电话自动挂断怎么办？"
                ,"通讯录发生异常怎么处理？","小会闪退或者停止运行？","为什么我在群组内发起多人通话，生成的通话记录不是群组名称？"
                ,"能给群组成员群发消息吗？"
                ,"登录不上小会该怎么办？","注册不了小会账号怎么办？","忘记密码了怎么办？"};
        problemList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,questions));


        problemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(CommonProblemActivity.this,AnswerProblemActivity.class);
                // The position is zero-based: the first question sends 0 and the last sends 17.
                intent.putExtra("position",position);
                startActivity(intent);
            }
        });
    }


    public void btnBack(View view){
        finish();
    }
}
