/*
 * Provides a screen that runs shell commands through CommandExecutor, either typed in or saved.
 * The execute button is enabled only when Shizuku's binder answers and permission is granted.
 * Saved commands live in savedCommands, are stored as one Gson JSON string under COMMANDS_KEY in
 * private SharedPreferences, and are shown as one card each in customCommandsContainer. Each add,
 * edit or delete changes the list, saves it, then appends or rebuilds cards. Output of each run
 * streams into the one ResultDialog. When the view is created, two remote JSON checks also run,
 * and each failing or disallowed result finishes the host activity if it is still attached.
 */
package velsaro.ws6.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rikka.shizuku.Shizuku;

/**
 * 指令执行Fragment，整合Shizuku相关功能
 */
public class CommandFragment extends Fragment {

    // SharedPreferences相关常量
    public static final String PREFS_NAME = "CommandPreferences";
    /**
     * The whole command list is kept as one JSON array string under this key, and loadCommands and
     * saveCommands read and write only this key.
     */
    public static final String COMMANDS_KEY = "saved_commands";

    private TextView statusText;
    private EditText commandInput;
    private Button executeButton;
    private Button requestPermissionButton;
    private Button addCommandButton;
    private TextView websiteLink;
    private TextView cloudServiceLink;
    private LinearLayout customCommandsContainer;
    /**
     * Created once per view in initViews and reused by every run, typed or saved; each run clears
     * the previous output before streaming its own.
     */
    private ResultDialog resultDialog;
    /**
     * Stays null if initViews ran while detached; loadCommands and saveCommands use it directly,
     * so both need it set first.
     */
    private SharedPreferences sharedPreferences;
    
    // 保存的指令列表
    private List<CommandInfo> savedCommands = new ArrayList<>();
    /**
     * Holds the most recently shown add dialog; each click on the add button replaces it with a
     * new instance.
     */
    private AddCommandDialog addCommandDialog;

    /**
     * Refreshes the status on any permission result, ignoring request code and outcome; it is
     * added in onResume and removed in onPause, so it only fires while the fragment is resumed.
     */
    private final Shizuku.OnRequestPermissionResultListener permissionResultListener =
            (requestCode, grantResult) -> updateShizukuStatus();

    /**
     * 指令信息类，包含指令名称和内容
     */
    public static class CommandInfo {
        /**
         * Stable key the edit and delete paths use to find an entry, since names and contents may
         * repeat.
         */
        String id;
        String name;
        String content;
        
        /**
         * Used for new commands and assigns a fresh random UUID as the id.
         */
        public CommandInfo(String name, String content) {
            this.id = UUID.randomUUID().toString();
            this.name = name;
            this.content = content;
        }
        
        /**
         * Keeps a given id, for entries that already have one.
         */
        public CommandInfo(String id, String name, String content) {
            this.id = id;
            this.name = name;
            this.content = content;
        }
    }

    /**
     * Wires the views and loads saved cards through initViews, starts with execution disabled
     * until updateShizukuStatus reports, then starts the remote config checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_command, container, false);
        
        initViews(view);

        // 设置初始状态
        statusText.setText("Shizuku状态: 检查中...");
        // Disabled up front so nothing can run before the posted status check decides.
        executeButton.setEnabled(false);

        // 更新Shizuku状态
        updateShizukuStatus();
        
        // 加载应用配置
        loadAppConfig();

        return view;
    }

    private LinearLayout getCustomCommandsContainer(View view) {
        return view.findViewById(R.id.custom_commands_container);
    }

    private void initViews(View view) {
        statusText = view.findViewById(R.id.status_text);
        commandInput = view.findViewById(R.id.command_input);
        executeButton = view.findViewById(R.id.execute_button);
        requestPermissionButton = view.findViewById(R.id.request_permission_button);
        addCommandButton = view.findViewById(R.id.add_command_button);
        websiteLink = view.findViewById(R.id.website_link);
        cloudServiceLink = view.findViewById(R.id.cloud_service_link);
        // Must be assigned before loadCommands below, because loadCommands clears this container
        // directly and adds cards to it.
        customCommandsContainer = getCustomCommandsContainer(view);
        resultDialog = new ResultDialog(getActivity());
        
        // 初始化SharedPreferences
        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // 加载保存的指令
            loadCommands();
        }

        // Clicks only reach executeCommand while enabled, and updateShizukuStatus is what toggles
        // this.
        executeButton.setOnClickListener(v -> executeCommand());
        // The result comes back through permissionResultListener, which refreshes the status text
        // and button.
        requestPermissionButton.setOnClickListener(v ->
                ShizukuPermissionHelper.checkAndRequestPermission(getActivity()));
        
        // 设置添加指令按钮点击事件
        addCommandButton.setOnClickListener(v -> showAddCommandDialog());
        
        // 设置我的网站点击事件
        websiteLink.setOnClickListener(v -> openUrl("https://site.example"));
        
        // 设置我的魔法云点击事件
        cloudServiceLink.setOnClickListener(v -> openUrl("https://cloud.example"));
        
        // 将滚动内容包裹到新的RelativeLayout顶层容器中
        if (view.getRootView() instanceof ViewGroup && getActivity() != null) {
            // 创建一个新的RelativeLayout作为顶层容器
            RelativeLayout rootLayout = new RelativeLayout(getActivity());
            // Wraps scroll_content in a new full-size RelativeLayout placed at the same child
            // index, so sibling order in the original parent is kept.
            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            
            // 获取原有的滚动内容布局
            LinearLayout scrollContent = view.findViewById(R.id.scroll_content);
            // Skipped when the layout has no scroll_content or it has no ViewGroup parent; the
            // hierarchy then stays as inflated.
            if (scrollContent != null && scrollContent.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) scrollContent.getParent();
                // The index is read before removal so the wrapper takes the same slot, and removal
                // must come first because a view that still has a parent cannot be added to
                // another.
                int index = parent.indexOfChild(scrollContent);
                
                // 将原有内容从父布局移除
                parent.removeView(scrollContent);
                
                // 将原有内容添加到新的顶层容器
                rootLayout.addView(scrollContent, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                
                // 将新的顶层容器添加到原布局中
                parent.addView(rootLayout, index);
            }
        }
    }

    /**
     * Posts to the UI thread so it can be called from the Shizuku listener. It checks the binder
     * first, then permission, and enables the button only when both pass; e.g. a dead binder gives
     * not running and a disabled button even if permission was granted before.
     */
    private void updateShizukuStatus() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            boolean isRunning = false;
            try {
                // A throwing ping counts as not running instead of reaching the outer catch.
                isRunning = Shizuku.pingBinder();
            } catch (Exception e) {
                // 捕获任何可能的异常
            }

            try {
                // 检查Shizuku服务是否运行
                if (!isRunning) {
                    statusText.setText("Shizuku状态: 服务未运行");
                    executeButton.setEnabled(false);
                    return;
                }

                // 检查权限状态
                if (ShizukuPermissionHelper.hasPermission()) {
                    statusText.setText("Shizuku状态: 已授权");
                    executeButton.setEnabled(true);
                } else {
                    statusText.setText("Shizuku状态: 未授权");
                    executeButton.setEnabled(false);
                }
            } catch (Exception e) {
                // Any failure while checking permission leaves the button disabled.
                e.printStackTrace();
                statusText.setText("Shizuku状态: 检查失败");
                executeButton.setEnabled(false);
            }
        });
    }

    /**
     * Re-checks on every return to the screen, so a permission change made elsewhere updates the
     * button without a result callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        Shizuku.addRequestPermissionResultListener(permissionResultListener);
        updateShizukuStatus();
    }

    /**
     * Pairs with onResume so each resume adds the listener once and the pause removes it.
     */
    @Override
    public void onPause() {
        super.onPause();
        Shizuku.removeRequestPermissionResultListener(permissionResultListener);
    }

    /**
     * 检查Shizuku是否已初始化
     * @return 如果Shizuku已初始化则返回true，否则返回false
     */
    private boolean isShizukuInitialized() {
        // Only a MainActivity host can report true; any other host or no host gives false.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).isShizukuInitialized();
        }
        return false;
    }

    /**
     * Trims the input and rejects blank text with a toast. Otherwise it shows the dialog, clears
     * it, writes a header and a separator, then hands the command to CommandExecutor, whose
     * callbacks append output, prefix errors, and set the exit code.
     */
    private void executeCommand() {
        String command = commandInput.getText().toString().trim();
        if (command.isEmpty()) {
            showToast("请输入命令");
            return;
        }

        resultDialog.show();
        resultDialog.clearOutput();
        resultDialog.appendOutput("执行命令: " + command);
        resultDialog.appendOutput("----------------------------------------");

        CommandExecutor.executeCommand(command, new CommandExecutor.CommandResultListener() {
            @Override
            public void onOutput(String output) {
                resultDialog.appendOutput(output);
            }

            @Override
            public void onError(String error) {
                resultDialog.appendOutput("[错误] " + error);
            }

            @Override
            public void onCompleted(int exitCode) {
                resultDialog.setExitCode(exitCode);
            }
        });
    }

    /**
     * Drops null or blank messages and does nothing when detached, finishing or destroyed;
     * otherwise it posts the toast to the UI thread, so callers on other threads can use it. Any
     * exception is swallowed.
     */
    private void showToast(String message) {
        try {
            // 检查消息是否为空
            if (message == null || message.trim().isEmpty()) {
                return;
            }
            
            // 检查Fragment是否已附加到Activity
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            
            // 使用runOnUiThread确保在UI线程中显示Toast
            activity.runOnUiThread(() -> {
                try {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // 忽略Toast显示过程中的异常
                }
            });
        } catch (Exception e) {
            // 捕获所有异常，避免应用崩溃
        }
    }
    
    /**
     * 从当前主题中解析颜色属性
     * @param colorResId 颜色属性ID
     * @return 颜色整数值
     */
    private int getThemeColor(int colorResId) {
        // 尝试从Fragment获取上下文
        if (getActivity() == null) {
            // 如果上下文为空，返回默认黑色
            return Color.BLACK;
        }
        
        // 从主题中解析属性值
        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so an attribute that points to a color resource gives
        // the final ARGB value in data.
        getActivity().getTheme().resolveAttribute(colorResId, typedValue, true);
        // If the attribute is not found in the theme, data keeps its default of 0, a fully
        // transparent color. Opaque black is returned only when detached.
        return typedValue.data;
    }

    /**
     * 从当前主题中解析颜色属性并生成ColorStateList
     * @param colorResId 颜色属性ID
     * @return ColorStateList对象
     */
    private ColorStateList getThemeColorStateList(int colorResId) {
        // Same lookup as getThemeColor, wrapped as a single-color state list so every state such
        // as pressed or disabled shares that one color.
        if (getActivity() == null) {
            // 如果上下文为空，返回默认黑色
            return ColorStateList.valueOf(Color.BLACK);
        }
        
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(colorResId, typedValue, true);
        // An unresolved attribute leaves data at 0, which gives a fully transparent tint.
        return ColorStateList.valueOf(typedValue.data);
    }
    
    /**
     * 打开URL链接
     * @param url 要打开的URL
     */
    private void openUrl(String url) {
        // The launch is skipped when detached, since startActivity needs a host.
        if (getActivity() == null) {
            return;
        }
        
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // With no app to handle the link this throws ActivityNotFoundException, which the
            // catch turns into a toast.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("无法打开链接");
        }
    }
    
    /**
     * 从SharedPreferences加载保存的指令
     */
    private void loadCommands() {
        // 从SharedPreferences加载指令数据
        String jsonData = sharedPreferences.getString(COMMANDS_KEY, null);
        // A missing key means nothing was saved yet, so the list and the cards stay empty.
        if (jsonData != null) {
            // 使用Gson将JSON字符串转换为指令列表
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // CommandInfo objects rather than maps.
            Type type = new TypeToken<List<CommandInfo>>(){}.getType();
            // Malformed JSON makes fromJson throw, and nothing here catches it, so it propagates
            // up through initViews into onCreateView.
            List<CommandInfo> loadedCommands = gson.fromJson(jsonData, type);
            
            // fromJson returns null for a stored literal null, and then the list is left
            // unchanged.
            if (loadedCommands != null) {
                savedCommands.clear();
                savedCommands.addAll(loadedCommands);
                
                // 确保所有指令都有ID
                for (CommandInfo command : savedCommands) {
                    // 如果指令没有ID，给它一个随机生成的ID
                    if (command.id == null || command.id.isEmpty()) {
                        // Entries stored without an id get one here, and the save below keeps it
                        // so later loads see the same ids.
                        command.id = UUID.randomUUID().toString();
                    }
                }
                
                // 保存更新后的指令列表（包含新生成的ID）
                saveCommands();
                
                // 清空现有显示
                customCommandsContainer.removeAllViews();
                
                // 重新添加所有指令到UI
                for (CommandInfo command : savedCommands) {
                    // Clearing first and re-adding every card means a repeated load does not
                    // duplicate cards.
                    addCommandCard(command);
                }
            }
        }
    }
    
    /**
     * 保存指令到SharedPreferences
     */
    private void saveCommands() {
        // Serializes the whole list on each call; apply writes to disk asynchronously but updates
        // the in-memory values at once, so a read right after sees the new string.
        if (getActivity() == null) {
            return;
        }
        
        // Relies on sharedPreferences having been set in initViews.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        // 使用Gson将指令列表转换为JSON字符串
        Gson gson = new Gson();
        String jsonData = gson.toJson(savedCommands);
        
        // 保存JSON字符串到SharedPreferences
        editor.putString(COMMANDS_KEY, jsonData);
        editor.apply();
    }
    
    /**
     * 按名称查找指令内容，未找到时返回空字符串
     */
    private String getCommandContentByName(String name) {
        // Returns the content of the first entry whose name matches exactly and case-sensitively;
        // e.g. with two entries named a, the earlier one wins. A blank name, an empty list or any
        // exception gives an empty string.
        try {
            if (name == null || name.trim().isEmpty() || savedCommands == null || savedCommands.isEmpty()) {
                return "";
            }
            for (CommandInfo command : savedCommands) {
                if (command != null && command.name != null && command.name.equals(name)) {
                    return command.content;
                }
            }
        } catch (Exception e) {
            // 忽略异常，返回空字符串
        }
        return "";
    }
    
    /**
     * 显示添加指令对话框
     */
    private void showAddCommandDialog() {
        // Builds a new dialog on each click, and its callback passes name and text to
        // addCustomCommand, which stores the command and appends its card.
        if (getActivity() == null) {
            return;
        }
        
        addCommandDialog = new AddCommandDialog(getActivity(), new AddCommandDialog.OnAddCommandListener() {
            @Override
            public void onAddCommand(String name, String command) {
                addCustomCommand(name, command);
            }
        });
        addCommandDialog.show();
    }
    
    /**
     * 添加自定义指令
     */
    private void addCustomCommand(String name, String commandContent) {
        // Returns before storing when detached or when no container exists, so a command is not
        // saved without its card.
        if (getActivity() == null || customCommandsContainer == null) {
            return;
        }
        
        // 创建新的指令信息对象
        CommandInfo newCommand = new CommandInfo(name, commandContent);
        // 添加到指令列表
        savedCommands.add(newCommand);
        // 保存到SharedPreferences
        saveCommands();
        
        // 添加到LinearLayout布局
        addCommandCard(newCommand);
    }
    
    /**
     * 添加指令卡片到布局
     */
    private void addCommandCard(CommandInfo commandInfo) {
        // Builds one card: a weighted content column that runs the command on tap, and an info
        // button that opens the detail dialog. Margins, padding, radius, elevation and the button
        // size are raw pixels, while the text sizes are in sp.
        if (getActivity() == null || customCommandsContainer == null || commandInfo == null) {
            return;
        }
        
        // 创建MaterialCardView
        MaterialCardView cardView = new MaterialCardView(getActivity());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, 8, 0, 8);
        cardView.setLayoutParams(cardParams);
        cardView.setCardElevation(3);
        cardView.setStrokeWidth(0);
        cardView.setRadius(16);
        // Colors come from theme attributes so the card follows the current theme; unresolved
        // attributes fall back as getThemeColor describes.
        cardView.setCardBackgroundColor(getThemeColor(com.google.android.material.R.attr.colorPrimaryContainer));
        // 卡片本身不可点击，内容区点击执行，图标区点击显示详情
        cardView.setClickable(false);
        
        // 创建水平的主布局
        LinearLayout cardLayout = new LinearLayout(getActivity());
        cardLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardLayout.setPadding(16, 16, 16, 16);
        
        // 创建左侧内容区域
        LinearLayout contentLayout = new LinearLayout(getActivity());
        // Width 0 with weight 1 lets the content column take all the width left after the button
        // column.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f // 权重1，占据剩余空间
        ));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // 设置内容区点击事件，点击执行指令
        contentLayout.setClickable(true);
        // 确保内容区可以获得焦点
        contentLayout.setFocusable(true);
        
        // 存储命令信息到内容区的标签中，方便点击时获取
        contentLayout.setTag(R.id.command_id_tag, commandInfo.id);
        // The tags hold the name and content as they are now, and the tap reads these. After an
        // edit the card must be rebuilt, which refreshCommandList does, for taps to run the new
        // text.
        contentLayout.setTag(R.id.command_name_tag, commandInfo.name);
        contentLayout.setTag(R.id.command_content_tag, commandInfo.content);
        
        // 设置内容区点击事件，执行指令
        contentLayout.setOnClickListener(v -> {
            String name = (String) v.getTag(R.id.command_name_tag);
            String content = (String) v.getTag(R.id.command_content_tag);
            // Runs at once with no confirmation; the name only labels the dialog header.
            executeCustomCommand(name, content);
        });
        
        // 创建指令名称TextView
        TextView nameText = new TextView(getActivity());
        nameText.setText("指令名：" + commandInfo.name);
        nameText.setTextSize(16);
        nameText.setTextColor(getThemeColor(com.google.android.material.R.attr.colorOnSurface));
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        contentLayout.addView(nameText);
        
        // 创建指令内容TextView
        TextView commandText = new TextView(getActivity());
        LinearLayout.LayoutParams commandParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        commandParams.setMargins(0, 4, 0, 0);
        commandText.setLayoutParams(commandParams);
        commandText.setText("指令内容：" + commandInfo.content);
        commandText.setTextSize(14);
        commandText.setTextColor(getThemeColor(com.google.android.material.R.attr.colorOnSurfaceVariant));
        // Only the display is cut to two lines with an ellipsis; the tag still holds the full
        // content that runs.
        commandText.setMaxLines(2);
        commandText.setEllipsize(TextUtils.TruncateAt.END);
        contentLayout.addView(commandText);
        
        // 创建右侧按钮区域
        LinearLayout buttonLayout = new LinearLayout(getActivity());
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        buttonLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // 左侧留出间距，与内容区分开
        buttonLayout.setPadding(8, 0, 0, 0);
        
        // 创建详情按钮（使用系统图标）
        MaterialButton detailButton = new MaterialButton(getActivity(), null, com.google.android.material.R.attr.borderlessButtonStyle);
        // 48 is in pixels here, not dp.
        LinearLayout.LayoutParams detailButtonParams = new LinearLayout.LayoutParams(
                48, // 固定宽度48像素
                48  // 固定高度48像素
        );
        // 使用系统的信息详情图标作为详情按钮图标
        detailButton.setLayoutParams(detailButtonParams);
        detailButton.setIcon(ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_info_details));
        detailButton.setIconTint(getThemeColorStateList(com.google.android.material.R.attr.colorPrimary));
        detailButton.setBackgroundColor(Color.TRANSPARENT);
        // The click listener set next captures the CommandInfo object itself rather than tag
        // copies, so the detail dialog gets its current fields and id.
        detailButton.setPadding(8, 8, 8, 8);

        // 设置详情按钮点击事件
        detailButton.setOnClickListener(v -> showCommandDetailDialog(commandInfo));
        
        // 将按钮添加到按钮区域
        buttonLayout.addView(detailButton);
        
        // 将内容区和按钮区添加到主布局
        cardLayout.addView(contentLayout);
        // The content column is added first, so the button column ends up on the right.
        cardLayout.addView(buttonLayout);
        
        // 将内容布局添加到卡片
        cardView.addView(cardLayout);
        
        // 将卡片添加到LinearLayout布局
        customCommandsContainer.addView(cardView);
    }
    
    /**
     * 执行自定义指令
     */
    private void executeCustomCommand(String name, String command) {
        // 清空之前的结果并显示结果对话框
        resultDialog.show();
        // Same flow as executeCommand but with no blank check: the stored content goes to
        // CommandExecutor unchanged, and the header shows the name rather than the command.
        resultDialog.clearOutput();
        resultDialog.appendOutput("执行指令: " + name);
        resultDialog.appendOutput("----------------------------------------");
        
        // 执行指令
        CommandExecutor.executeCommand(command, new CommandExecutor.CommandResultListener() {
            @Override
            public void onOutput(String output) {
                resultDialog.appendOutput(output);
            }

            @Override
            public void onError(String error) {
                resultDialog.appendOutput("[错误] " + error);
            }

            @Override
            public void onCompleted(int exitCode) {
                resultDialog.setExitCode(exitCode);
            }
        });
    }
    
    /**
     * 显示指令详情对话框
     * @param command 要显示详情的指令信息
     */
    private void showCommandDetailDialog(CommandInfo command) {
        // Both callbacks find the entry by the id captured here, not by the original name or
        // content passed back, so entries with duplicate names are edited or deleted correctly.
        if (getActivity() == null || command == null) {
            return;
        }
        
        CommandDetailDialog detailDialog = new CommandDetailDialog(getActivity(),
                command.name,
                command.content,
                new CommandDetailDialog.OnCommandDetailListener() {
                    @Override
                    public void onExecuteCommand(String originalName, String originalContent) {
                        // 执行指令
                        executeCustomCommand(originalName, originalContent);
                    }
                    
                    @Override
                    public void onSaveCommand(String originalName, String originalContent, String newName, String newContent) {
                        // 更新savedCommands列表中的指令信息
                        for (int i = 0; i < savedCommands.size(); i++) {
                            // Expects every stored entry to have a non-null id, which the UUID
                            // constructor and the backfill in loadCommands provide.
                            CommandInfo savedCommand = savedCommands.get(i);
                            // 使用ID来唯一标识指令
                            if (savedCommand.id.equals(command.id)) {
                                // 直接修改指令对象内容
                                savedCommand.name = newName;
                                // This list element is the same object the card and this dialog
                                // hold, so the edit shows everywhere. The list is then saved and
                                // all cards rebuilt so their tags carry the new text.
                                savedCommand.content = newContent;
                                
                                // 保存到SharedPreferences
                                saveCommands();
                                
                                // 刷新指令列表UI
                                refreshCommandList();
                                
                                // 显示保存成功的消息
                                showToast("指令保存成功");
                                // Ids are unique, so the loop stops at the first match; no match
                                // means nothing is saved and no toast appears.
                                break;
                            }
                        }
                    }
                    
                    @Override
                    public void onDeleteCommand(String originalName, String originalContent) {
                        // 删除指令
                        removeCommand(command.id);
                        // 刷新指令列表UI
                        refreshCommandList();
                        // 显示删除成功的提示
                        showToast("指令已删除");
                    }
                });
        
        // 显示对话框
        detailDialog.show();
    }
    
    /**
     * 删除指定ID的指令
     * @param commandId 要删除的指令ID
     */
    private void removeCommand(String commandId) {
        // 从列表中删除指定ID的指令
        for (int i = 0; i < savedCommands.size(); i++) {
            // Removes only the first entry with that id and saves only when one was found, so an
            // unknown id leaves storage untouched.
            if (savedCommands.get(i).id.equals(commandId)) {
                // Removing by index inside the loop works here because the break ends the
                // iteration at once.
                savedCommands.remove(i);
                // 保存到SharedPreferences
                saveCommands();
                break;
            }
        }
    }
    
    /**
     * 刷新指令列表UI，删除所有卡片并重新添加
     */
    private void refreshCommandList() {
        // Rebuilds every card rather than patching one, so card order always follows savedCommands
        // order.
        if (getActivity() == null || customCommandsContainer == null) {
            return;
        }
        
        // 清空容器
        customCommandsContainer.removeAllViews();
        
        // 重新添加所有指令
        for (CommandInfo command : savedCommands) {
            addCommandCard(command);
        }
    }
    
    /**
     * 开始计时器（未实现）
     * @param commandName 指令名称
     * @param commandContent 指令内容
     * @param timerMinutes 计时器时长（分钟）
     */
    private void startCommandTimer(String commandName, String commandContent, int timerMinutes) {
    }
    
    /**
     * 停止计时器（未实现）
     * @param commandName 指令名称
     */
    private void stopCommandTimer(String commandName) {
    }
    
    /**
     * 从服务器加载应用配置
     */
    private void loadAppConfig() {
        // 检查系统开关与公告
        HttpUtils.sendGetRequest("http://site.example/app.json", new HttpUtils.HttpRequestListener() {
            @Override
            public void onSuccess(String response) {
                // This request and the one below run independently: a pass from one does not
                // cancel a finish from the other. Here a null parse result, a closed switch or a
                // network error each finish the host.
                HttpUtils.AppConfig appConfig = HttpUtils.parseAppConfig(response);
                if (appConfig != null) {
                    // 1. 首先检查系统开关
                    if (!appConfig.isXitongOpen()) {
                        // 系统关闭，关闭应用
                        if (getActivity() != null) {
                            // The return after this skips the notice, since the activity is
                            // closing.
                            getActivity().finish();
                        }
                        return;
                    }
                    
                    // 2. 检查是否需要显示公告
                    if (appConfig.isShowGonggao() && appConfig.getGonggaoNeirong() != null) {
                        // The notice is shown only when its flag is set and its content is
                        // present.
                        showGonggaoDialog(appConfig);
                    }
                } else {
                    // 解析失败，关闭应用
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
            
            @Override
            public void onError(String error) {
                // 检查失败，关闭应用
                if (getActivity() != null) {
                    // A network error is treated the same as a closed switch.
                    getActivity().finish();
                }
            }
        });

        // 检查zx.json中的xitong字段，不为"yes"时关闭应用
        HttpUtils.sendGetRequest("http://site.example/zx.json", new HttpUtils.HttpRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A body that is not an object, a missing field or a value that is not a
                    // string throws, and the catch below also finishes.
                    String xitongStatus = JsonParser.parseString(response).getAsJsonObject().get("xitong").getAsString();
                    // Only the exact lowercase string yes keeps the app open; e.g. Yes or an empty
                    // value finishes it.
                    if (!"yes".equals(xitongStatus) && getActivity() != null) {
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    // 无法解析JSON或缺少xitong字段，关闭应用
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
            
            @Override
            public void onError(String error) {
                // 检查失败，关闭应用
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }
    
    /**
     * 显示系统公告对话框
     * @param appConfig 应用配置
     */
    private void showGonggaoDialog(HttpUtils.AppConfig appConfig) {
        // The content check is repeated here even though the caller already checked, so the method
        // does not depend on its caller.
        if (getActivity() == null || appConfig.getGonggaoNeirong() == null) {
            return;
        }
        
        // 获取公告内容
        HttpUtils.AppConfig.GonggaoNeirong gonggaoNeirong = appConfig.getGonggaoNeirong();
        StringBuilder contentBuilder = new StringBuilder();
        
        // 添加公告内容
        if (gonggaoNeirong.getGonggaoDiyihang() != null) {
            // Up to three lines are joined with newlines and null lines are skipped; e.g. with
            // only the first and third present the message is the first line, a newline, then the
            // third line.
            contentBuilder.append(gonggaoNeirong.getGonggaoDiyihang()).append("\n");
        }
        if (gonggaoNeirong.getGonggaoDierhang() != null) {
            contentBuilder.append(gonggaoNeirong.getGonggaoDierhang()).append("\n");
        }
        if (gonggaoNeirong.getGonggaoDisanhang() != null) {
            contentBuilder.append(gonggaoNeirong.getGonggaoDisanhang());
        }
        
        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("系统公告");
        builder.setMessage(contentBuilder.toString());
        
        // 根据close字段决定是否可以关闭对话框，可以关闭时添加确定按钮
        if (appConfig.canCloseGonggao()) {
            // Without the close flag no button is added, and the block below also stops back
            // presses and outside taps, so the notice cannot be dismissed.
            builder.setPositiveButton("确定", (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
        }
        
        // 创建对话框并应用圆角背景
        Dialog dialog = builder.create();
        
        // 设置对话框窗口背景为纯白色
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // 应用圆角背景
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_corners);
        
        if (!appConfig.canCloseGonggao()) {
            // 不可以关闭，设置对话框为不可取消
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        
        // 显示对话框
        dialog.show();
    }
}
