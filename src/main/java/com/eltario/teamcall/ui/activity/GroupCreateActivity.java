/*
 * Builds a new group from a grid of picked contacts, then creates it on the server and in local
 * storage. selectedContacts drives the grid and keeps a fixed shape: the local user at index 0,
 * then picked contacts, then an add tile, plus a delete tile once any contact is picked. With no
 * picks it is just ["我", add]. Tile clicks open SelectContactActivity, toggle delete mode or
 * remove a contact, and onActivityResult rebuilds the list from the returned picks.
 * onClickComplete checks the name and members, then createGroup calls GroupApi.addGroup and, on
 * success, stores the group, its members and a creation record before updating GroupCache.
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.db.GroupMemberDb;
import com.eltario.teamcall.bussiness.db.GroupNavDb;
import com.eltario.teamcall.bussiness.db.GroupOptDb;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupMemberEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupOptMeta;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.listener.SimpleTextWatcher;
import com.eltario.teamcall.ui.adapter.GroupGridAdapter;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.dialogs.LoginPromptDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GroupCreateActivity extends BasicActivity {
	
	private TextView memberCountView;
	private EditText inputEdit;
	private TextView remainCountView;
	private TextView clearView;

	private RecyclerView recyclerView;
	private GroupGridAdapter adapter;

	/**
	 * Sent with each contact-picker launch so onActivityResult can recognise the picker's reply.
	 */
	private final int requestCode = 4114;

	/**
	 * Shared between this activity and the adapter, so every change here must be followed by an
	 * adapter notify call.
	 */
	private final ArrayList<ContactEntity> selectedContacts = new ArrayList<>(20);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_create);
		initMembers();
		initViews();
	}

	/**
	 * Starting shape is ["我", add], so the count at initViews shows 2 - 1 = 1, which is the local
	 * user alone.
	 */
	private void initMembers() {
		selectedContacts.add(0, new ContactEntity("我", ContactCache.nextAvatar()));
		selectedContacts.add(new ContactEntity("", R.mipmap.menu_tcall_add_user));
	}

	public void initViews() {
		memberCountView = (TextView) findViewById(R.id.activity_group_create_group_member_count);
		// The count includes the local user and leaves out the add tile.
		memberCountView.setText("群组成员 (" + (selectedContacts.size() - 1) + ")");

		inputEdit = (EditText) findViewById(R.id.activity_group_create_input);
		// The name limit is 16 characters, so typing 5 shows 11; remainCountView is assigned
		// below, before any edit can fire this watcher.
		inputEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String content = editable.toString();
				int restCount = 16 - content.length();
				remainCountView.setText(String.valueOf(restCount));
			}
		});

		remainCountView = (TextView) findViewById(R.id.activity_group_create_input_remain_count);
		clearView = (TextView) findViewById(R.id.activity_group_create_input_clear);
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					remainCountView.setVisibility(View.VISIBLE);
					clearView.setVisibility(View.VISIBLE);
				} else {
					remainCountView.setVisibility(View.INVISIBLE);
					clearView.setVisibility(View.INVISIBLE);
				}
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.activity_group_create_recyclerview);
		// Five tiles per grid row.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
		recyclerView.setLayoutManager(layoutManager);

		RecyclerView.ItemDecoration dividerItem = new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Every tile gets 20 px of spacing on each side.
				outRect.set(20, 20, 20, 20);
			}
		};
		recyclerView.addItemDecoration(dividerItem);

		adapter = new GroupGridAdapter(selectedContacts, this, UserPreferences.getLoginTel());
		recyclerView.setAdapter(adapter);

		adapter.setItemListener(new GroupGridAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Size 2 means nothing is picked yet, so only the add tile at index 1 reacts, and
				// the picker opens with an empty selection.
				if (selectedContacts.size() == 2) {
					if (position == 1) {// 添加
						Intent pickIntent = new Intent(GroupCreateActivity.this,
								SelectContactActivity.class);
						pickIntent.putParcelableArrayListExtra("picked", new ArrayList<Parcelable>());
						pickIntent.putExtra("mLaunchActivityExtra",GroupCreateActivity.class.getSimpleName());
						pickIntent.putExtra("title_name","选择联系人");
						startActivityForResult(pickIntent, requestCode);
					}
				} else {
					// With picks present, the add tile sits second to last and the delete tile
					// last.
					if (position == selectedContacts.size() - 2) {// 添加
						adapter.setDeleteMode(false);

						// Only entries with a non-empty tel are passed back as the current
						// selection.
						ArrayList<ContactEntity> picked = new ArrayList<>(selectedContacts.size());
						for (ContactEntity entity : selectedContacts)
							if (!entity.tel.isEmpty()) picked.add(entity);

						Intent pickIntent = new Intent(GroupCreateActivity.this,
								SelectContactActivity.class);
						pickIntent.putParcelableArrayListExtra("picked", picked);
						pickIntent.putExtra("mLaunchActivityExtra",GroupCreateActivity.class.getSimpleName());
						pickIntent.putExtra("title_name","选择联系人");
						startActivityForResult(pickIntent, requestCode);

					} else if (position == selectedContacts.size() - 1) {// 删除
						// A second tap on the delete tile leaves delete mode.
						if (adapter.deleteMode) {
							adapter.setDeleteMode(false);
							adapter.notifyDataSetChanged();
						} else {
							// Delete mode can only be entered while more than three entries exist.
							if (selectedContacts.size() > 3) {
								adapter.setDeleteMode(true);
								adapter.notifyDataSetChanged();
							}
						}

					} else {// 普通
						// Index 0 is the local user, which can never be removed.
						if (position == 0)
							return;
						if (adapter.deleteMode) {
							// Removal only happens in delete mode. For example, removing B at
							// index 2 from ["我",A,B,add,del] leaves size 4, so the count shows 4 -
							// 2 = 2.
							selectedContacts.remove(position);

							// After removal, size 3 means the last member is gone; the delete
							// placeholder is dropped to return to the ["我", add] shape, so the
							// count subtracts only 1. The grid is told of both removals: the
							// delete tile's (last of the 4 tiles it shows) before the member's.
							if (selectedContacts.size() == 3) {
								selectedContacts.remove(selectedContacts.size() - 1);
								adapter.setDeleteMode(false);
								adapter.notifyItemRemoved(3);
								memberCountView.setText("群组成员 (" + (selectedContacts.size() - 1) + ")");
							} else {
								memberCountView.setText("群组成员 (" + (selectedContacts.size() - 2) + ")");
							}

							adapter.notifyItemRemoved(position);
							// Refreshes the tiles after the removed one so their stored positions
							// match their new indices.
							adapter.notifyItemRangeChanged(position, selectedContacts.size());
						}
					}
				}
			}
		});
	}

	public void onClickBackArrowInGroupCreate(View view) {
		if (!isFinishing())
			finish();
	}

	public void onClickComplete(View view) {
		// Users who are not logged in get a login prompt instead of a group.
		if (!UserPreferences.isAuth()) {
			LoginPromptDialogFragment.newInstance("", "").show(getFragmentManager(), "prompt-to-login");
			return;
		}
		if (!UserPreferences.isAuth())
			return;

		String groupName = inputEdit.getText().toString();
		if (groupName.isEmpty()) {
			showToast("请输入群组名字");
			return;
		}

		if (selectedContacts.size() == 2) {
			showToast("请添加群组成员");
			return;
		}

		// The ids include the login tel as well, so a count of at least 2 means at least one
		// picked contact.
		String[] memberIds = collectMemberIds();
		int memberCount = memberIds.length;
		if (memberCount < 2) {
			showToast("请添加群组成员");
			return;
		}
		showLoading("创建中...");

		createGroup(groupName, memberCount, memberIds);
	}

	/**
	 * memberIds is sorted in place on success, which changes the order the caller's array holds.
	 */
	private void createGroup(final String groupName, final int memberCount, final String[] memberIds) {
		GroupApi.addGroup(groupName, memberIds, new ApiCallback<JsonElement>() {
			@Override
			public void onSuccess(JsonElement data) {
				// The new group's id is taken from the "groupid" field of the response object.
				String groupId = data.getAsJsonObject().getAsJsonPrimitive("groupid").getAsString();
				long curTimeMills = System.currentTimeMillis();
				StringBuilder group_members = new StringBuilder(memberIds.length * 12);
				// Sorting in place also orders the member entities built below.
				Arrays.sort(memberIds);
				for (String member_id : memberIds)
					group_members.append(member_id).append(",");
				// Drops the trailing comma, so ["139","138"] becomes "138,139"; with two or more
				// ids a comma is always present.
				group_members.deleteCharAt(group_members.lastIndexOf(","));

				GroupEntity group = GroupEntity.createEntity(groupId, groupName, "", UserPreferences.getLoginTel(), group_members.toString().trim(), memberCount);
				boolean groupRtn = GroupNavDb.insertGroupNav(group);
				GroupMemberEntity[] members = new GroupMemberEntity[memberCount];
				for (int i = 0; i < memberCount; i++) {
					members[i] = GroupMemberEntity.createEntity(groupId, 1, memberIds[i], UserPreferences.getLoginTel());
				}
				boolean memberRtn = GroupMemberDb.insertGroupMembers(members);
				boolean optRtn = GroupOptDb.insertGroupOpts(new GroupOptMeta[]{
						GroupOptMeta.createEntity(groupId, "群组创建成功", DateUtils.formatTime(curTimeMills), curTimeMills, UserPreferences.getLoginTel())
				});
				// Loading is dismissed before the results are checked, so both outcomes clear it.
				dismissLoading();
				// The cache gains the group only when all three database writes report success.
				if (groupRtn && memberRtn && optRtn) {
					GroupCache.groups.add(group);
					GroupCache.groupsById.put(group.groupId, group);

					// Sorts a copy, then refills the same GroupCache.groups list, so existing
					// references to it see the new order.
					List<GroupEntity> groups = new LinkedList<>();
					groups.addAll(GroupCache.sortGroups(GroupCache.groups));
					GroupCache.groups.clear();
					GroupCache.groups.addAll(groups);
					if (!isFinishing())
						finish();
				} else {
					showToast("添加失败，保存失败");
				}
			}

			@Override
			public void onError(ApiResult result) {
				showToast(result.getMessage());
				dismissLoading();
			}
		});
	}

	private String[] collectMemberIds() {
		int len = selectedContacts.size();
		// The array holds the login tel plus the picked contacts. For example, ["我",A,B,add,del]
		// has size 5, giving [loginTel, A.tel, B.tel].
		String[] allIds = new String[len - 2];
		for (int i = 1; i < len - 2; i++) {
			allIds[i] = selectedContacts.get(i).tel;
		}
		// Slot 0 takes the login tel rather than anything read from the "我" entry.
		allIds[0] = UserPreferences.getLoginTel();
		return allIds;
	}

	public void onClickClearEditContent(View view) {
		inputEdit.setText("");
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		if (reqCode == requestCode && resCode == RESULT_OK) {
			if (data != null && data.hasExtra("picked")) {
				ArrayList<ContactEntity> picked = data
						.getParcelableArrayListExtra("picked");

				if (picked != null) {
					// The returned picks replace the whole previous list, placeholders included,
					// and the list is then rebuilt around them.
					selectedContacts.clear();
					selectedContacts.addAll(picked);
				} else {
					selectedContacts.clear();
				}

				if (!selectedContacts.isEmpty()) {
					selectedContacts.add(0, new ContactEntity("我", ContactCache.nextAvatar()));
					// The count is read after "我" is added and before the placeholders, so it
					// includes the local user.
					memberCountView.setText("群组成员 ("+ selectedContacts.size() + ")");
					selectedContacts.add(new ContactEntity("", R.mipmap.menu_tcall_add_user));
					// The delete tile is added only when at least one contact was picked.
					selectedContacts.add(new ContactEntity("", R.mipmap.menu_tcall_delete_user));
				} else {
					selectedContacts.add(0, new ContactEntity("我", ContactCache.nextAvatar()));
					memberCountView.setText("群组成员 ("+ selectedContacts.size() + ")");
					selectedContacts.add(new ContactEntity("", R.mipmap.menu_tcall_add_user));
				}
			} else {
				// An OK result with no "picked" extra is treated as an error and closes the
				// activity.
				showToast("选择联系人错误");
				if (!isFinishing())
					finish();
			}
			adapter.notifyDataSetChanged();
		} else if (reqCode == requestCode &&
				resCode == RESULT_CANCELED) {
			// A cancelled pick leaves the list unchanged and only redraws it.
			adapter.notifyDataSetChanged();
		}
	}
}
