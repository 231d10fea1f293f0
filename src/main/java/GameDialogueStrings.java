/**
 * Holds a game's Chinese dialogue text, speaker names, save prompts and mission goals as public
 * constant arrays. dialogueLines and speakerLabels each have 19 entries that line up by index, so
 * the lines at entry i belong to the speaker at label i.
 */
public class GameDialogueStrings {
   public static final String[][] dialogueLines = new String[][]{{}, {}, {}, {"按右软键可以打开系统菜单。按#键可以打开任务菜单。当其他人物头上出现'！'时，靠近他按5键可以发生对话。和一些人对话可以得到一些任务相关的信息！", "你的枪支已经被收回！在城市中找一些人打听如何得到枪支！", "在街道上不允许携带枪支！把枪交给神秘人才能上街！要用的时候再找他拿！", "找到总管并拿到钥匙，才能进入！总管在会议室！"}, {"在酒店的配餐室中，可以找到厨子，从那里好像可以拿到枪！！这可是秘密！！"}, {"这酒店就是我参与建造的，一楼是住房，二楼是配餐室，三楼是会议室！这酒店是很不错的！"}, new String[0], {"枪拿去吧！（得到枪支）", "让我先替你保管枪吧！（交出枪支）"}, {"别杀我！这是休息室的钥匙拿去吧！（得到钥匙）", "钥匙你已经拿走了！"}, {"按*键可以，使用枪支。当在耙子或敌人身上出现瞄准星的时候，就可以按5键进行射击！地上的急救包可以补充生命！"}, {"不同的电梯通向不同的层，从左到右分别可以到达一至三层！"}, {"在参加酒会的宾客中能够得到线索,找到枪支。"}, {"欢迎来这里，很高兴为您服务！"}, {"这是个非常不错的酒会，据说二楼的客房结构非常复杂。"}, {"枪就藏在右边第三个盆栽那里！", "这里很不错，要想到达二楼的尽头要穿过很多房间！"}, {"那个穿白衣服的男士我认识，听说他黑白两道都很有办法！"}, {"这里真的很漂亮，这是我第一次来到这么大的宴会！"}, {"这里有很多的帅哥美女！"}, {"得到枪支", "藏起枪支", "没有枪最好先别上楼！"}};
   /**
    * Indices 0–2 and 6 have empty labels, matching their empty line arrays; entry 18 is a single
    * space.
    */
   public static final String[] speakerLabels = new String[]{"", "", "", "作者:", "路人:", "路人:", "", "厨子:", "总管:", "曾老:", "守卫:", "曾老:", "服务:", "宾客:", "宾客:", "宾客:", "宾客:", "宾客:", " "};
   public static final String[] storagePrompts = new String[]{"存储吗？", "这里无法存储!"};
   public static final String[] taskMessages = new String[]{"进入酒店杀死休息室中的老大！", "找到枪支到2楼客房中杀死老大！"};
}
