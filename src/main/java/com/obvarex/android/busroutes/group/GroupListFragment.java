/*
 * Shows the user's groups and their members in an expandable list, and sends edit, delete and
 * invite actions for them to the server. The list is built from the shared static
 * MyApplication.groups; onStart downloads it through the activity's groupApi when it is empty. A
 * long press records which group or member was chosen in fields, then opens a long-press activity.
 * Its result in onActivityResult becomes an encrypted request, and GroupHandler gets the reply by
 * message code. The handler then updates MyApplication.groups, the adapter's maps and the activity
 * using those same recorded positions, so the fields must still describe the pressed item when the
 * reply arrives.
 */
package com.obvarex.android.busroutes.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.busroutes.AesEncryptor;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MemberBean;
import com.obvarex.android.busroutes.bean.ResponseBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GroupListFragment extends Fragment {
	
	/**
	 * Set only in onCreateView, so the host must be a GroupActivity; the handler also reaches the
	 * activity through this field.
	 */
	private GroupActivity activity;
	/**
	 * Passed to every groupApi.sendRequest call, so all server replies come back here and are told
	 * apart by msg.what (76, 64, 65, 66, 67).
	 */
	private Handler handler = new GroupHandler(this);
	/**
	 * The device id from onCreateView; it is the first field of every request and is compared with
	 * group and member aids to decide ownership.
	 */
	private String userAid;
	private TextView hintView;
	private ExpandableListView groupList;	
	//更新数据所需要的内容
	private ArrayList<Map<String, Object>> groupMaps;
	/**
	 * Parallel to groupMaps and MyApplication.groups: index i holds the member rows of group i, so
	 * every removal must hit all three lists at the same index to keep them aligned.
	 */
	private ArrayList<ArrayList<Map<String, Object>>> memberMaps;
	/**
	 * Rebuilt on each refreshGroupList call; the handler calls notifyDataSetChanged on it after
	 * editing the maps in place.
	 */
	private SimpleExpandableListAdapter adapter;
	
	//在onItemLongClick获取到的要更新的组组员信息
	private int groupPosition;
	/**
	 * Only meaningful after a child long press; onActivityResult and handler cases 66 and 67 index
	 * the member list with it.
	 */
	private int childPosition;
	private String newGroupName;
	private String newMemberName;
	/**
	 * Kept from the long press so handler case 66 can tell an owner removing a member from a
	 * member leaving the group.
	 */
	private boolean isGroupOwner;
	
	//传递给长按操作Activity的Intent
	private Intent groupIntent;
	/**
	 * Both intents are created once in onCreateView and reused, so each long press overwrites the
	 * extras of the previous one.
	 */
	private Intent memberIntent;

	/**
	 * @return 新的GroupListFragment实例
	 */
	public static GroupListFragment newInstance() {
		return new GroupListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BusRoutes", "GroupList:onCreateView---");
		activity = (GroupActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_group_list, container, false);
		hintView = (TextView) view.findViewById(R.id.tvListHint);
		groupList = (ExpandableListView) view.findViewById(R.id.elvList);
        groupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning false leaves child clicks to the list's default handling.
				return false;
			}
        });
        groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	/**长按的动作：对组或者组员进行修改、删除的操作*/
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// For an ExpandableListView the id is a packed position, so its type tells whether
				// a child or a group row was pressed. The flat position is then converted to a
				// packed one to get the group and child indexes.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					long thisPosition = ((ExpandableListView) parent).getExpandableListPosition(position);
					groupPosition = ExpandableListView.getPackedPositionGroup(thisPosition);  
					childPosition = ExpandableListView.getPackedPositionChild(thisPosition); 
					//只有组长或者组员本人才可修改组员的信息
					GroupBean group = MyApplication.groups.get(groupPosition);
					MemberBean member = group.getListMember().get(childPosition);
					// Owner means the group's aid equals this device's id; a member is self when
					// its own aid matches.
					isGroupOwner = group.getAid().equals(userAid);
					boolean isMemberSelf = member.getAid().equals(userAid);
					if (!isGroupOwner && !isMemberSelf) {
						activity.showSnackbar(R.string.not_memberself_or_group_owner);
					} else {
						//打开修改或删除的操作界面
						memberIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_memberInfo", 
								new String[] {member.getMyName(), member.getAid(), member.getPhoneNo()});
						memberIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_isMemberSelf", isMemberSelf);
						memberIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_isGroupOwner", isGroupOwner);
						// Request code 103 routes the result to the member branch of
						// onActivityResult.
						startActivityForResult(memberIntent, 103);
					}
					return true;
				} else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
					long thisPosition = ((ExpandableListView) parent).getExpandableListPosition(position);
					groupPosition = ExpandableListView.getPackedPositionGroup(thisPosition);  
					GroupBean group = MyApplication.groups.get(groupPosition);
					groupIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_groupInfo", 
							new String[] {group.getGroupName(), 
							group.getGroupNo(), group.getPassword(), group.getAid()});
					groupIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_isGroupOwner",
							group.getAid().equals(userAid));
					// Request code 102 routes the result to the group branch of onActivityResult;
					// the owner flag is passed but not stored here.
					startActivityForResult(groupIntent, 102);
					return true;
				} else {
					return false;
				}
			}
		});
        //传递数据的Intent
        groupIntent = new Intent(activity, LongPressGroupActivity.class);
        memberIntent = new Intent(activity, LongPressMemberActivity.class);
         
        //初始化变量
        userAid = AppUtils.getDeviceId(activity);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("BusRoutes", "GLF:onStart---");
		//内存中没有组信息时从服务器下载
		if (MyApplication.groups == null || MyApplication.groups.size() <= 0) {
			if (AppUtils.isNetworkConnected(activity)) {
				MemberBean member = new MemberBean(userAid, "", ""); 
				Log.d("BusRoutes", "GLF:download groups---");
				activity.groupApi.sendRequest(RouteService.getGroupsUrl(), member, 76, handler);
			} else {
				Log.d("BusRoutes", "No Internet connection!");
				activity.showSnackbar(R.string.connect_to_internet);
			}
		} else {
			// With groups already in memory, the list is rebuilt and the in-group preference is
			// synced with no network call.
			refreshGroupList();
			updateGroupStatus();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("BusRoutes", "GLF:onResume---");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
		
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored. groupPosition is whatever the last long press stored.
		if (102 != requestCode && 103 != requestCode) return;
		GroupBean group = MyApplication.groups.get(groupPosition);
		if (102 == requestCode) {
			//处理 LongPressGroupActivity 返回的结果
			//邀请加入、解散、修改名称
			if (23 == resultCode) {//邀请加入
				// The invite text includes the group number and password and is offered through a
				// system share chooser.
				String message = getString(R.string.invite_join_group, group.getGroupNo(), group.getPassword());
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(intent, activity.getString(R.string.invite_attend)));
				Log.d("BusRoutes", "GLF: invite to join:" + message);
			} else if (24 == resultCode) {//解散
				if (AppUtils.isNetworkConnected(activity)) {
					String thisGroupNo = group.getGroupNo();
					String thisPassword = group.getPassword();
					if (userAid != null && thisGroupNo != null) {
						// Fields are joined with "<:>", for example aid A, group G, password P
						// gives "A<:>G<:>P". The string is encrypted and sent as query parameter
						// p. If encryption throws, nothing is sent.
						String params = userAid + "<:>" + thisGroupNo + "<:>" + thisPassword;
						String encrypted;
						try {
							encrypted = AesEncryptor.encrypt("BusRoutes", params);
						} catch (Exception e) {
							Log.e("BusRoutes", "NS: encrypt error", e);
							return;
						}
						String url = RouteService.baseUrl + "deleteGroup.jsp";
						activity.groupApi.sendRequest(url + "?p=" + encrypted, null, 64, handler);
					}
				} else {
					Log.d("BusRoutes", "No Internet connection!");
					activity.showSnackbar(R.string.connect_to_internet);
				}
			} else if (25 == resultCode) {//修改名称
				//修改成功后会更新内存中的数据
				newGroupName = data.getStringArrayExtra("com.obvarex.android.busroutes.intentExtraName_groupInfo")[0];
				//新名字与旧名字相同不用发送请求到服务器
				if (newGroupName.equals(group.getGroupName())) {
					activity.showSnackbar(R.string.same_group_name);
					return;
				}
				String thisNewGroupName = newGroupName;
				if (AppUtils.isNetworkConnected(activity)) {
					String thisGroupNo = group.getGroupNo();
					String thisPassword = group.getPassword();
					if (userAid != null && thisGroupNo != null && thisNewGroupName != null) {
						// Four fields here: aid, group number, password and the new name; the
						// reply arrives as message 65.
						String params = userAid + "<:>" + thisGroupNo + "<:>" + thisPassword + "<:>" + thisNewGroupName;
						String encrypted;
						try {
							encrypted = AesEncryptor.encrypt("BusRoutes", params);
						} catch (Exception e) {
							Log.e("BusRoutes", "NS: encrypt error", e);
							return;
						}
						String url = RouteService.baseUrl + "editGroup.jsp";
						activity.groupApi.sendRequest(url + "?p=" + encrypted, null, 65, handler);
					}
				} else {
					Log.d("BusRoutes", "No Internet connection!");
					activity.showSnackbar(R.string.connect_to_internet);
				}
			}
		} else {
			//处理 LongPressMemberActivity 返回的结果
			//删除、修改成员
			MemberBean member = group.getListMember().get(childPosition);
			if (26 == resultCode) {//删除成员
				String thisGroupNo = group.getGroupNo();
				String thisPassword = group.getPassword();
				String memberAid = member.getAid();
				if (AppUtils.isNetworkConnected(activity)) {
					if (userAid != null && thisGroupNo != null) {
						// Four fields, ending with the target member's aid; the reply is message
						// 66.
						String params = userAid + "<:>" + thisGroupNo + "<:>" + thisPassword + "<:>" + memberAid;
						String encrypted;
						try {
							encrypted = AesEncryptor.encrypt("BusRoutes", params);
						} catch (Exception e) {
							Log.e("BusRoutes", "NS: encrypt error", e);
							return;
						}
						String url = RouteService.baseUrl + "deleteMember.jsp";
						activity.groupApi.sendRequest(url + "?p=" + encrypted, null, 66, handler);
					}
				} else {
					Log.d("BusRoutes", "No Internet connection!");
					activity.showSnackbar(R.string.connect_to_internet);
				}
			} else if (27 == resultCode) {//修改成员名称
				newMemberName = data.getStringArrayExtra("com.obvarex.android.busroutes.intentExtraName_memberInfo")[0];
				String thisGroupNo = group.getGroupNo();
				String thisPassword = group.getPassword();
				String memberAid = member.getAid();
				String thisNewMemberName = newMemberName;
				if (AppUtils.isNetworkConnected(activity)) {
					if (userAid != null && thisGroupNo != null) {
						// Five fields, the member aid then the new name; the reply is message 67.
						String params = userAid + "<:>" + thisGroupNo + "<:>" + thisPassword + "<:>" + memberAid
								+ "<:>" + thisNewMemberName;
						String encrypted;
						try {
							encrypted = AesEncryptor.encrypt("BusRoutes", params);
						} catch (Exception e) {
							Log.e("BusRoutes", "NS: encrypt error", e);
							return;
						}
						String url = RouteService.baseUrl + "editMember.jsp";
						activity.groupApi.sendRequest(url + "?p=" + encrypted, null, 67, handler);
					}
				} else {
					Log.d("BusRoutes", "No Internet connection!");
					activity.showSnackbar(R.string.connect_to_internet);
				}
			}
		}
	}
	
	public void refreshGroupList() {
		// A null or empty group list hides both views; otherwise the maps and a new adapter are
		// built from memory.
		if (MyApplication.groups != null && MyApplication.groups.size() > 0) {
			hintView.setVisibility(View.VISIBLE);
			groupList.setVisibility(View.VISIBLE);
			buildGroupData(MyApplication.groups);
			// The key arrays map by order onto the view id arrays: gnm and gno_pwd fill the group
			// row, nn and mt fill the child row.
			adapter = new SimpleExpandableListAdapter(
					activity, groupMaps, R.layout.group, 
	                new String[] { "gnm", "gno_pwd" }, 
	                new int[] { R.id.group_name, R.id.groupno_and_password }, //注意顺序与上个数组相对应！
	                   
	                memberMaps, R.layout.child, 
	                new String[] { "nn", "mt" }, 
	                new int[] { R.id.child_name, R.id.child_date } ); //注意顺序与上个数组相对应！
	        groupList.setAdapter(adapter);
	        AppUtils.setGroupIndicatorBounds(activity, groupList);
	        //只有一个组时马上展开
	        if (groupMaps.size() == 1) {
	        	// A single group is expanded at once so its members show without a tap.
	        	groupList.expandGroup(0);
	        }
		} else {//groups内部的动态数据是空
			Log.d("BusRoutes", "GroupList:null---");
			hintView.setVisibility(View.GONE);
			groupList.setVisibility(View.GONE);
		}
	}
	
	/** 根据groups传进来的数据而构建【群数量+成员数量】而构建界面的【组数+组员数】的数据，用来动态填入界面*/
	private void buildGroupData(List<GroupBean> groups) {
		// Lists are cleared and refilled instead of replaced when they exist, so handler edits act
		// on the same list objects.
		if (groups == null) return;
		if (groupMaps != null) {
			groupMaps.clear();
		} else {
			groupMaps = new ArrayList<Map<String, Object>>();
		}
		if (memberMaps != null) {
			memberMaps.clear();
		} else {
			memberMaps = new ArrayList<ArrayList<Map<String, Object>>>();
		}
		Map<String, Object> map;
		for (GroupBean group : groups) {
			//每一个组放到groupMaps里
			map = new HashMap<String, Object>(); 
			map.put("gnm", group.getGroupName());
			// The group number and password are formatted into one string resource for the second
			// line of the group row.
			map.put("gno_pwd", getString(R.string.groupno_password, group.getGroupNo(), group.getPassword()));
			groupMaps.add(map);
			//每一个组对应的每一个组员都要放到对应的组别里
			ArrayList<Map<String, Object>> sampleChildrenMaps = new ArrayList<Map<String, Object>>();
			for (MemberBean member : group.getListMember()) {
				map = new HashMap<String, Object>(); 
				map.put("nn", member.getMyName());
				// The member's make time is shown as text through AppUtils.formatTimestamp.
				map.put("mt", AppUtils.formatTimestamp(member.getMakeTime(), 19));
				sampleChildrenMaps.add(map);
			}
			memberMaps.add(sampleChildrenMaps);
		}
	}
	
	private void updateGroupStatus() {
		// Preference value 2 marks no groups and 1 marks in a group; the caller must make sure
		// MyApplication.groups is not null.
		if (MyApplication.groups.size() <= 0) {
			AppUtils.setPrefInt(activity, "pref_in_group_status", 2);
		} else {
			AppUtils.setPrefInt(activity, "pref_in_group_status", 1);
		}
	}

	/** 通过弱引用持有Fragment，处理网络请求返回的结果 */
	static final class GroupHandler extends Handler {
		/**
		 * A weak reference lets the fragment be garbage collected while requests are pending;
		 * get() is cast back to the fragment.
		 */
		private final WeakReference reference;
		
		public GroupHandler(GroupListFragment fragment) {
			reference = new WeakReference(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final GroupListFragment fragment = (GroupListFragment)reference.get();
			// If the fragment is already collected, the reply is only logged and dropped.
			if (fragment != null) {
				switch (msg.what) {
				case 76://从服务器下载组信息 
					ResponseBean groupsReply = (ResponseBean) msg.obj;
					// Error code 0 means the server handled the request; recordsNumber then tells
					// whether anything came back or changed.
					if (groupsReply.getErrorCode() == 0) {
						if (groupsReply.getRecordsNumber() > 0) {
							//内存中的groups表示当前最新
							AppUtils.setPrefInt(fragment.activity, "pref_in_group_status", 1);
							// The status and download time are saved before parsing, so a parse
							// failure leaves them updated while memory keeps its old groups.
							AppUtils.setPrefLong(fragment.activity, "pref_latest_time_download_groups", System.currentTimeMillis());
							try {
								// The reply message is a JSON array parsed straight into GroupBean
								// objects, replacing the shared list.
								MyApplication.groups = JSON.parseArray(groupsReply.getMessage(), GroupBean.class);
							} catch (JSONException e) {
								Log.e("BusRoutes", "JSONException", e);
								fragment.activity.showSnackbar("Error of parsing response of groups.");
								return;
							}
							//刷新界面
				    		fragment.activity.updateGroups(MyApplication.groups);
							// The activity is told first and then this list is rebuilt from the
							// new data.
							fragment.refreshGroupList();
						} else {
							//0是表示本身无组信息的标记
							AppUtils.setPrefInt(fragment.activity, "pref_in_group_status", 2);
							fragment.activity.showSnackbar("No groups.");
						}
					} else {
						Log.e("BusRoutes", "Error of download groups:" + groupsReply.getMessage());
						fragment.activity.showSnackbar(groupsReply.getMessage());
					}
					break;
				case 64://删除组 
					ResponseBean deleteGroupReply = (ResponseBean) msg.obj;
					if (deleteGroupReply.getErrorCode() == 0) {
			    		// Group deletion accepts zero or more affected records, unlike the other
			    		// edits, which need more than zero.
			    		if (deleteGroupReply.getRecordsNumber() >= 0) {
			    			MyApplication.groups.remove(fragment.groupPosition);
			    			// The same index is removed from memory and both maps so rows stay
			    			// matched to groups.
			    			fragment.groupMaps.remove(fragment.groupPosition); //页面显示跟内存同步更新
			    			fragment.memberMaps.remove(fragment.groupPosition);
			    			fragment.adapter.notifyDataSetChanged(); //更新UI
			    			//没有组了也要修改状态
			    			fragment.updateGroupStatus();
			    			fragment.activity.updateGroups(MyApplication.groups);
			    		}
			    	} else {
			    		Log.e("BusRoutes", "Error of deleting a group:" + deleteGroupReply.getMessage());
			    		fragment.activity.showSnackbar(deleteGroupReply.getMessage());
			    	}
					break;
				case 65://编辑组名称 
					ResponseBean editGroupReply = (ResponseBean) msg.obj;
					if (editGroupReply.getErrorCode() == 0) {
			    		if (editGroupReply.getRecordsNumber() > 0) {
			    			//更新内存（改变UI）
			    			MyApplication.groups.get(fragment.groupPosition).setGroupName(fragment.newGroupName);
			    			fragment.groupMaps.get(fragment.groupPosition).put("gnm", fragment.newGroupName);
			    			fragment.activity.updateGroups(MyApplication.groups);
			    			fragment.adapter.notifyDataSetChanged();
			    		} else {
			    			fragment.activity.showSnackbar("Failed to edit group name.");
			    		}
			    	} else {
			    		Log.e("BusRoutes", "Error of editing group name:" + editGroupReply.getMessage());
			    		fragment.activity.showSnackbar(editGroupReply.getMessage());
			    	}
					break;
				case 66://删除组员 
					ResponseBean deleteMemberReply = (ResponseBean) msg.obj;
					if (deleteMemberReply.getErrorCode() == 0) {
			    		if (deleteMemberReply.getRecordsNumber() > 0) {
			    			// An owner removes only that member row. Anyone else can only have
			    			// pressed their own entry, so success means leaving, and the whole
			    			// group is dropped.
			    			if (fragment.isGroupOwner) {
			    				//若是组长删除组员，则仅仅更新内存中这个组对应于GroupBean，不必更新整个组列表。
			    				MyApplication.groups.get(fragment.groupPosition).getListMember().remove(fragment.childPosition);
			    				fragment.memberMaps.get(fragment.groupPosition).remove(fragment.childPosition);
			    			} else {
			    				//若是组员退出组，则从组列表中移除该组
			    				MyApplication.groups.remove(fragment.groupPosition);
			    				fragment.groupMaps.remove(fragment.groupPosition);
			    				fragment.memberMaps.remove(fragment.groupPosition);
		    					//退出成功时如果没有组了要更新应用为没有组的状态
			    				if (MyApplication.groups.size() == 0) {
			    					AppUtils.setPrefInt(fragment.activity, "pref_in_group_status", 2);
			    				}
			    			}
			    			//更新UI
			    			fragment.adapter.notifyDataSetChanged();
			    			//没有组了也要修改状态
			    			fragment.updateGroupStatus();
			    			fragment.activity.updateGroups(MyApplication.groups);
			    		} else {
			    			fragment.activity.showSnackbar("Failed to delete the member.");
			    		}
			    	} else {
			    		Log.e("BusRoutes", "Error of deleting member:" + deleteMemberReply.getMessage());
			    		fragment.activity.showSnackbar(deleteMemberReply.getMessage());
			    	}
					break;
				case 67://编辑组员名字
					ResponseBean editMemberReply = (ResponseBean) msg.obj;
					if (editMemberReply.getErrorCode() == 0) {
			    		if (editMemberReply.getRecordsNumber() > 0) {
			    			//更新内存（改变UI）
			    			MyApplication.groups.get(fragment.groupPosition).getListMember().get(fragment.childPosition).setMyName(fragment.newMemberName);
			    			fragment.memberMaps.get(fragment.groupPosition).get(fragment.childPosition).put("nn", fragment.newMemberName);
			    			fragment.activity.updateGroups(MyApplication.groups);
			    			fragment.adapter.notifyDataSetChanged();
			    		} else {
			    			fragment.activity.showSnackbar("Failed to edit the member."); 
			    		}
			    	} else {
			    		Log.e("BusRoutes", "Error of editing member:" + editMemberReply.getMessage());
			    		fragment.activity.showSnackbar(editMemberReply.getMessage());
			    	}
					break;
				// Codes 199 and 198 show the network error and response parsing error messages.
				case 199:
					fragment.activity.showSnackbar(R.string.network_error);
					break;
				case 198:
					fragment.activity.showSnackbar(R.string.error_parsing_response);
					break;
				default:
					Log.v("BusRoutes", "Unhandled message: " + msg.what);
					break;
				}
			} else {
				Log.e("BusRoutes", "GroupListFragment: WeakReference is GCed====");
			}
		}
	}
}
