/*
 * Runs one fight between the hero and one or two foes on a 176x208 canvas, driven from paint.
 * startBattle loads the foe and background images, rolls whether a second foe joins, and sets HP,
 * rewards and the damage each foe hit does. Each paint call draws the frame for the current state
 * code and advances the step counter of any running animation. It then consumes at most one
 * held-key flag from the owning MainCanvas to move between menu, skill list, target choice, hero
 * attack, foe attack, defeat and victory. Damage lands once per action through the attackDue and
 * damageDue flags, and the battle ends by changing game.state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state lives in fields shared between the paint branches and the private draw helpers;
 * the helpers read state, selection, choice and frame directly instead of taking them as
 * parameters.
 */
public final class Battle {

    /**
     * Owning canvas: it supplies hero stats, key flags, the random source, map data and image
     * loading, and receives HP, MP, gold, experience and game.state changes back.
     */
    public MainCanvas game;
    /**
     * leftDown and rightDown are true when that foe is gone, and victory is both being true.
     * startBattle sets both as it sets up the foes; drawPower also resets them on victory.
     */
    private boolean levelUp;
    /**
     * When startBattle spawns a single foe it sets rightDown true from the start, so the right
     * slot counts as already beaten and is never drawn or targeted.
     */
    private boolean rightDown, leftDown;
    /**
     * Idle animation counter cycling 0 to 11 and advanced only by drawHeroIdle; frame/8 picks
     * sheet column 0 for values 0-7 and column 1 for 8-11, and frame>>1 bobs the hand cursor by
     * 0-5 px.
     */
    private byte frame;
    /**
     * Half the menu image height: the menu sheet holds a plain row at y=0 and a highlighted row at
     * y=iconSize, with four square icons across.
     */
    public byte iconSize;
    /**
     * True only while target choice (state 9) was opened from the skill list; fire then starts the
     * skill and cancel returns to state 5, otherwise fire starts a normal attack and cancel goes
     * to state 0.
     */
    private boolean fromSkillList;
    /**
     * True from startBattle until the defeat or victory panel is painted; the right foe is drawn,
     * hurt or stood beside only while it is set.
     */
    private boolean active;
    /**
     * Damage the hero deals this action: game.attack for a normal attack, (2+choice)*game.attack
     * for a skill, e.g. attack 7 with choice 1 gives 21.
     */
    private short attackPower;
    /**
     * One-shot flags: attackDue makes drawDamage take the foe's damage off the hero once,
     * damageDue makes drawPower take attackPower off the foes once, although both methods run on
     * several consecutive paints.
     */
    private boolean attackDue, damageDue;
    /**
     * HP the hero loses per foe hit, computed in startBattle from foe index, level and defense.
     */
    private short damage = 0;
    /**
     * state codes: 0 main menu, 1 status view, 2 normal attack, 3 skill, 5 skill list, 6 foe
     * attack, 7 defeat, 8 victory, 9 target choice. selection is 0 for the left foe and 1 for the
     * right; menuCursor 0-3 picks attack, skill, status or flee; step counts frames inside states
     * 2, 3 and 6.
     */
    public byte state, selection, menuCursor, step;
    /**
     * Skill index into skillNames, 0 to 2; it also sets the MP cost 10+5*choice, and any value
     * above 0 makes the skill hit both foes.
     */
    private byte choice;
    /**
     * The hero, magic, menu and hand sheets are loaded once in the constructor and kept; foe and
     * background are reloaded by startBattle and dropped when the battle is left.
     */
    private Image heroImage,    // hero spritesheet
                  foeImage,     // enemy spritesheet
                  magicImage,   // skill effects
                  menuImage,    // battle menu ring
                  handImage,    // menu hand cursor
                  background;   // background image
    
    /**
     * One maxHp scales both foe bars, which works because both foes of a pair start with the same
     * HP.
     */
    private short leftHp, rightHp, maxHp;     // HP of the left foe, HP of the right foe, maximum HP
    private byte expGain;                     // experience gained from this battle
    private byte coinGain;                    // coins/gold gained from this battle
    /**
     * spriteX/spriteY is where the hero and its HP/MP bars are drawn; placeHero and placeAttacker
     * move it, and skill effects and foe attack frames are placed relative to it.
     */
    private int foeX, foeY, spriteX, spriteY; // enemy and hero sprite coordinates
    
    // experience gained for each foe type (index = foe tier)
    public byte[] foeExp = {2, 3, 5, 10, 10, 15, 20};
    
    /**
     * Order matches the choice values; drawSkillList places rows by index and greys out entries
     * the current MP cannot pay for.
     */
    public String[] skillNames = {"冰箭术","万剑穿","天剑术"};   // available skill names
    
    /** Creates a new battle instance and loads menu assets. */
    public Battle(MainCanvas game) {
        damage = 0;
        this.game = game;
        state = 0;
        // Only images that last across battles are loaded here; startBattle needs menuImage and
        // heroImage already present to size the menu and place the hero.
        handImage = MainCanvas.loadImage("hand");
        menuImage = MainCanvas.loadImage("fightmenu");
        heroImage = MainCanvas.loadImage("hero");
        magicImage = MainCanvas.loadImage("magic");
    }
    
    /** Starts a battle with the given foe index (0-6). Sets up enemy stats based on tier. */
    public final void startBattle(int foeIndex) {
        // transitioning stays true until the last line of this method, and a repaint is requested
        // before any loading begins.
        game.transitioning=true;//转场
        game.repaint();//重绘
        // The old foe and background references are cleared before the new foe is loaded, so the
        // previous images can be collected first.
        background=null;//清除当前背景
        foeImage=null;//清除之前的敌人图片
        foeImage=MainCanvas.loadImage("foe"+foeIndex);//加载当前敌人图片
        // Maps 1 and 3-7 pick a background; any other map id leaves background null.
        switch(game.mapId)//根据地图ID加载背景图片
        {
               
        case 1:
        background=MainCanvas.loadImage("back1");
        break;

        case 3:
        case 4:
        background=MainCanvas.loadImage("back2");
        break;
       
        case 5:
        case 6:
        background=MainCanvas.loadImage("back3");
        break;
        
        case 7:
        background=MainCanvas.loadImage("back4");
        break;

 
        }
        leftDown=false;//左方敌人总是出场
        //determine enemy form - BOSS (foes 5,6) always only the left foe, others random
        if(foeIndex==5||foeIndex==6){
            rightDown=true;
            expGain=foeExp[foeIndex];
            // nextInt()>>>1 is never negative, so %20 yields 0 to 19 coins.
            coinGain=(byte)((game.random.nextInt()>>>1)%20);
            leftHp=(short)(foeIndex*40+5*game.level);
            rightHp=leftHp;
            maxHp=leftHp;
        }else{
            // Other foes: a fair coin picks one foe or a pair. HP is 40 + 8*foeIndex + level
            // either way (foe 2 at level 4 gives 60); a pair doubles the experience and the rolled
            // coins, so pair coins are an even number from 0 to 38.
            if((game.random.nextInt()>>>1)%2==0){
                rightDown=true;
                expGain=foeExp[foeIndex];
                coinGain=(byte)((game.random.nextInt()>>>1)%20);
                leftHp=(short)(40+(foeIndex<<3)+game.level);
                rightHp=leftHp;
                maxHp=leftHp;
            }else{
                rightDown=false;
                expGain=(byte)(foeExp[foeIndex]<<1);
                coinGain=(byte)(((game.random.nextInt()>>>1)%20)<<1);
                rightHp=(short)(40+(foeIndex<<3)+game.level);
                leftHp=rightHp;
                maxHp=leftHp;
            }
        }
        // placeHero must come before layoutFoe, because the foe's y position is derived from
        // spriteY.
        placeHero();//初始化英雄坐标
        layoutFoe();//初始化敌人坐标
        iconSize=(byte)(menuImage.getHeight()>>1);//菜单图标尺寸
      // Damage per foe hit: base 8, 20 or 30 by foe group, plus foeIndex and level, minus defense,
      // narrowed to a byte; e.g. foe 2, level 4, defense 5 gives 8+2+4-5 = 9.
      switch(foeIndex){//根据不同的敌人初始化英雄受到的伤害值
               case 0: case 1: case 2: case 3: case 4:
               damage=(byte)(8+foeIndex+game.level-game.defense);
               break;
               case 5:
               damage=(byte)(20+foeIndex+game.level-game.defense);
               break;
               case 6:
               damage=(byte)(30+foeIndex+game.level-game.defense);
               break;
       }
        // The battle opens in state 0 with the left foe selected and the idle counter at 0;
        // menuCursor is not set here, and the flee, defeat and victory exits are what zero it.
        fromSkillList=false;//是否从技能菜单进入
        step=0;//进行的步骤
        frame=0;//初始化帧数
        selection=0;//选择的目标
        active=true;//活跃
        state=0;//初始化状态
       game.transitioning=false;//转场结束
    }
    
    /** Renders the current battle scene based on combat state including attack animations. */
    public final void paint(Graphics g) {
        // The whole screen is cleared and the background drawn bottom-anchored at y=208 before any
        // state branch draws on top.
        g.setColor(0);//黑色
        g.fillRect(0,0,176,208);//黑色画布覆盖
        g.drawImage(background,0,208,Graphics.LEFT|Graphics.BOTTOM);//背景图片

        // Each branch draws one frame. Animated states then advance step, and states 2 and 3
        // return early on their last step, which skips the key handling below.
        switch(state){//根据状态绘制动画

            case 0://主菜单
                drawHeroIdle(g);//绘制英雄待机动画
                drawFoeScene(g);//绘制敌人待机动画
                drawMenuRing(g);//绘制战斗菜单
            break;

            // A normal attack takes 16 paints: step 0 in place, 1-5 beside the target in the
            // attack pose, 6-14 hurt frames with drawPower (damage lands on the first of these),
            // 15 back home.
            case 2://普通攻击动画
                switch(step){
                    case 0:
                        drawFoeScene(g);
                        drawHeroIdle(g);
                    break;
                    case 1: case 2: case 3: case 4: case 5:
                        // placeAttacker runs on each of these steps, so the hero stays beside
                        // whichever foe selection names.
                        placeAttacker();//移动英雄到目标旁
                        drawFoeScene(g);
                        drawHeroAttack(g);
                    break;
                    case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14:
                        drawFoeHurt(g);
                        drawHeroSpecial(g);
                        drawPower(g);
                    break;
                    case 15:
                        placeHero();//英雄回到原位
                        drawFoeScene(g);
                        drawHeroIdle(g);
                    break;
                }
                // After step 15 the turn passes to the foe, and attackDue arms one HP deduction
                // for drawDamage. The return skips key handling for this paint, so a key flag set
                // now waits for the next paint.
                if (step<15) {
                    step++;
                    break;
                }
                selection=0;
                step=0;
                state=6;//敌人攻击状态
                attackDue=true;//敌人准备攻击
                game.repaint();
            return;

            // The skill list is drawn over the idle scene; left and right move choice in the key
            // handling below.
            case 5://选择技能
            drawSkillList(g);//绘制选择技能菜单
            break;

            // drawFoeScene adds the hand cursor here because state is 9.
            case 9://选择目标界面
                drawHeroIdle(g);//绘制英雄待机动画
                drawFoeScene(g);//绘制敌人待机动画
            break;
            
            // Every skill animation runs steps 0-14. Effects are placed from spriteX/spriteY,
            // which stays at the home position because placeAttacker is not called in this state.
            // Steps 11-13 show the hurt frames and call drawPower, whose first call applies the
            // damage.
            case 3:
                skill:
                switch(choice){
                        // Five sword icons start around the hero and every two steps move 15 px
                        // further left and spread further up. The first icon's x goes -10, -25 ...
                        // -100, and the third icon's y goes -6, -14, -22 ... -54 at steps 11-13.
                        case 1://万剑穿动画
                           switch(step){
                           case 0:
                                drawFoeScene(g);//绘制敌人待机动画
                                drawHeroBurst(g);//绘制英雄释放技能动画
                                drawMagicIcon(g,2,spriteX-10,spriteY-5);//绘制魔法动画
                                drawMagicIcon(g,2,spriteX-5,spriteY-3);
                                drawMagicIcon(g,2,spriteX,spriteY-6);
                                drawMagicIcon(g,2,spriteX+5,spriteY-2);
                                drawMagicIcon(g,2,spriteX+10,spriteY-4);
                            break;
                            case 1: case 2:
                                drawFoeScene(g);//绘制敌人待机动画
                                drawHeroBurst(g);//绘制英雄释放技能动画
                                drawMagicIcon(g,2,spriteX-25,spriteY-11);//绘制魔法动画
                                drawMagicIcon(g,2,spriteX-20,spriteY-5);
                                drawMagicIcon(g,2,spriteX-15,spriteY-14);
                                drawMagicIcon(g,2,spriteX-10,spriteY-2);
                                drawMagicIcon(g,2,spriteX-5,spriteY-8);
                            break;
                               case 3:case 4:
                                drawFoeScene(g);//绘制敌人待机动画
                                drawHeroBurst(g);//绘制英雄释放技能动画
                                drawMagicIcon(g,2,spriteX-40,spriteY-17);//绘制魔法动画
                                drawMagicIcon(g,2,spriteX-35,spriteY-7);
                                drawMagicIcon(g,2,spriteX-30,spriteY-22);
                                drawMagicIcon(g,2,spriteX-25,spriteY-2);              
                                drawMagicIcon(g,2,spriteX-20,spriteY-12);
                            break;                        
                               case 5: case 6:
                                drawFoeScene(g);//绘制敌人待机动画
                                drawHeroBurst(g);//绘制英雄释放技能动画
                                drawMagicIcon(g,2,spriteX-55,spriteY-23);//绘制魔法动画
                                drawMagicIcon(g,2,spriteX-50,spriteY-9);
                                drawMagicIcon(g,2,spriteX-45,spriteY-30);
                                drawMagicIcon(g,2,spriteX-40,spriteY-2);
                                drawMagicIcon(g,2,spriteX-35,spriteY-16);
                            break;                        
                               case 7: case 8:
                                drawFoeScene(g);//绘制敌人待机动画
                                drawHeroBurst(g);//绘制英雄释放技能动画
                                drawMagicIcon(g,2,spriteX-70,spriteY-29);//绘制魔法动画
                                drawMagicIcon(g,2,spriteX-65,spriteY-11);
                                drawMagicIcon(g,2,spriteX-60,spriteY-38);
                                drawMagicIcon(g,2,spriteX-55,spriteY-2);
                                drawMagicIcon(g,2,spriteX-50,spriteY-20);
                            break;                        
                               case 9: case 10:
                                drawFoeScene(g);//绘制敌人待机动画
                                drawHeroBurst(g);//绘制英雄释放技能动画
                                drawMagicIcon(g,2,spriteX-85,spriteY-35);//绘制魔法动画
                                drawMagicIcon(g,2,spriteX-80,spriteY-13);
                                drawMagicIcon(g,2,spriteX-75,spriteY-46);
                                drawMagicIcon(g,2,spriteX-70,spriteY-2);
                                drawMagicIcon(g,2,spriteX-65,spriteY-24);
                            break;
                            case 11: case 12:case 13:
                                drawFoeHurt(g);
                                drawHeroBurst(g);//绘制英雄释放技能动画
                                drawMagicIcon(g,2,spriteX-100,spriteY-41);//绘制魔法动画
                                drawMagicIcon(g,2,spriteX-95,spriteY-15);
                                drawMagicIcon(g,2,spriteX-90,spriteY-54);
                                drawMagicIcon(g,2,spriteX-85,spriteY-2);
                                drawMagicIcon(g,2,spriteX-80,spriteY-30);
                                drawPower(g);
                               break;                        
                               case 14:
                                drawFoeScene(g);
                                drawHeroIdle(g);//绘制英雄待机动画
                            break;                        
                           } 
                        break; 
                        case 0://冰箭术动画
                         switch(selection){
                       
                          // Left target: the bolt moves 20 px left and 3 px up every two steps,
                          // from spriteX-5, spriteY-3 to spriteX-100, spriteY-18, where it stays
                          // for steps 9-13.
                          case 0://攻击左方敌人
                            switch(step){
                                case 0:
                                    drawFoeScene(g);
                                    drawHeroBurst(g);
                                    drawMagicIcon(g,1,spriteX-5,spriteY-3);
                                    break skill;
                                case 1: case 2:                                
                                 drawFoeScene(g);
                                 drawHeroBurst(g);
                                 drawMagicIcon(g,1,spriteX-20,spriteY-6);
                                 break skill;
                                case 3: case 4:                            
                                 drawFoeScene(g);//绘制敌人待机动画
                                 drawHeroBurst(g);//绘制英雄释放技能动画
                                 drawMagicIcon(g,1,spriteX-40,spriteY-9);
                                 break skill;
                                case 5: case 6:                            
                                 drawFoeScene(g);//绘制敌人待机动画
                                 drawHeroBurst(g);//绘制英雄释放技能动画
                                 drawMagicIcon(g,1,spriteX-60,spriteY-12);
                                 break skill;
                                case 7: case 8:                            
                                 drawFoeScene(g);//绘制敌人待机动画
                                 drawHeroBurst(g);//绘制英雄释放技能动画
                                 drawMagicIcon(g,1,spriteX-80,spriteY-15);
                                 break skill;
                                case 9: case 10:        
                                break;
                                case 11: case 12:case 13:                     
                                 drawFoeHurt(g);
                                 drawHeroBurst(g);//绘制英雄释放技能动画
                                 drawMagicIcon(g,1,spriteX-100,spriteY-18);
                                 drawPower(g);
                                break skill;
                                case 14:
                                    drawFoeScene(g);
                                    drawHeroIdle(g);//绘制英雄待机动画
                                break skill;
                                default:
                                break skill;
                            }
                            // This trailing draw runs for steps 9 and 10 alone, because only
                            // cases 9 and 10 break just the inner switch.
                            drawFoeScene(g);
                            drawHeroBurst(g);
                            drawMagicIcon(g,1,spriteX-100,spriteY-18);
                          break;
                          // Right target: a steeper path with x at -5, -15, -25, -35, -45 and y at
                          // -6, -12 ... -30, ending at spriteX-60, spriteY-36 for steps 9-13.
                          case 1://攻击右方敌人
                            switch(step){
                                case 0:                            
                                 drawFoeScene(g);
                                 drawHeroBurst(g);
                                 drawMagicIcon(g,1,spriteX-5,spriteY-6);
                                 break skill;
                                case 1: case 2:                                 
                                 drawFoeScene(g);
                                 drawHeroBurst(g);
                                 drawMagicIcon(g,1,spriteX-15,spriteY-12);
                                 break skill;
                                case 3: case 4:                            
                                 drawFoeScene(g);
                                 drawHeroBurst(g);
                                 drawMagicIcon(g,1,spriteX-25,spriteY-18);
                                 break skill;
                                case 5: case 6:                            
                                 drawFoeScene(g);
                                 drawHeroBurst(g);
                                 drawMagicIcon(g,1,spriteX-35,spriteY-24);
                                 break skill;
                                case 7: case 8:                            
                                    drawFoeScene(g);
                                    drawHeroBurst(g);
                                 drawMagicIcon(g,1,spriteX-45,spriteY-30);
                                 break skill;
                                case 9: case 10:                            
                                break;
                                case 11: case 12:case 13:                     
                                    drawFoeHurt(g);
                                    drawHeroBurst(g);
                                    drawMagicIcon(g,1,spriteX-60,spriteY-36);
                                    drawPower(g);
                                break skill;
                                case 14:
                                    drawFoeScene(g);
                                   drawHeroIdle(g);
                                break skill;
                                default:
                                break skill;
                                }
                            drawFoeScene(g);
                            drawHeroBurst(g);
                            drawMagicIcon(g,1,spriteX-60,spriteY-36);
                          break;
                        }
                        break;
                    // Steps 0-4 lift one column-4 icon by growing offsets (6, 16, 31, 61, 106 px).
                    // Steps 5-10 drop five column-3 icons 10 px a step, from 70 px above their
                    // rest height to 20 px above it, and steps 11-13 hold them 10 px above it. For
                    // example, the first icon's y at step 7 is spriteY-41-70+20 = spriteY-91.
                    case 2://天剑术动画
                       switch(step){
                       case 0:
                        //绘制天剑
                        drawFoeScene(g);
                        drawHeroBurst(g);
                        drawMagicIcon(g,4,spriteX+10,spriteY-6);
                        break;
                        case 1:
                        drawFoeScene(g);
                        drawHeroBurst(g);
                        drawMagicIcon(g,4,spriteX+10,spriteY-16);
                        break;
                        case 2:
                        drawFoeScene(g);
                        drawHeroBurst(g);
                        drawMagicIcon(g,4,spriteX+10,spriteY-31);
                        break;
                        case 3:
                        drawFoeScene(g);
                        drawHeroBurst(g);
                        drawMagicIcon(g,4,spriteX+10,spriteY-61);
                        break;
                        case 4:
                        drawFoeScene(g);
                        drawHeroBurst(g);
                        drawMagicIcon(g,4,spriteX+10,spriteY-106);
                        break;
                           case 5:case 6: case 7: case 8: case 9: case 10:                       
                        drawFoeScene(g);
                        drawHeroBurst(g);
                        drawMagicIcon(g,3,spriteX-120,spriteY-41-70+10*(step-5));
                        drawMagicIcon(g,3,spriteX-105,spriteY-15-70+10*(step-5));
                        drawMagicIcon(g,3,spriteX-90,spriteY-54-70+10*(step-5));
                        drawMagicIcon(g,3,spriteX-75,spriteY-2-70+10*(step-5));
                        drawMagicIcon(g,3,spriteX-60,spriteY-30-70+10*(step-5));
                        break;
                           case 11: case 12:case 13:                       
                        drawFoeHurt(g);
                        drawHeroBurst(g);
                        drawMagicIcon(g,3,spriteX-120,spriteY-41-10);
                        drawMagicIcon(g,3,spriteX-105,spriteY-15-10);
                        drawMagicIcon(g,3,spriteX-90,spriteY-54-10);
                        drawMagicIcon(g,3,spriteX-75,spriteY-2-10);
                        drawMagicIcon(g,3,spriteX-60,spriteY-30-10);
                        drawPower(g);
                        break;
                           case 14:
                                drawFoeScene(g);
                            drawHeroIdle(g);//绘制英雄待机动画
                        break;                        
                       
                       }
                    
                       break;
                }
                    
                // After step 14 is drawn, the skill state is cleared and the foe attack is armed,
                // just as after a normal attack.
                if (step<14) {
                 step++;//吟唱动画继续
                 break;
            }
            else
            {
                step=0;//吟唱进行步骤初始化为0
                choice=0;//初始化选择
                selection=0;//初始化敌人选择
                state=6;//敌人攻击状态
                attackDue=true;//敌人准备攻击
            }
            game.repaint();//重绘

            return;//直接返回，不执行之下的代码结构
               // Foe attack: with one down flag set, the remaining foe attacks once over steps
               // 0-9. With neither set, both foes attack in turn over steps 0-21. Damage lands on
               // the first drawDamage call of each attack, and the step after the last returns to
               // the main menu.
               case 6://敌人攻击动画
                if(leftDown||rightDown)
                {
                    if(leftDown&&rightDown)//两个敌人都被击败时不绘制
                    {
                        break;
                    }
                 // Steps 1-3 show the foe's strike frame beside the hero; steps 4-9 show its
                 // second frame, the hero's cast pose and the damage number. The foe is not drawn
                 // at home during these steps.
                 if (step<10) 
                 {
                  switch(step)
                  {
                          case 0:case 10:
                          drawFoeScene(g);
                          drawHeroIdle(g);//绘制英雄待机动画
                          break;
                          case 1:case 2:case 3:
                          drawFoeHit(g);//绘制敌人攻击帧
                          drawHeroIdle(g);//绘制英雄待机动画
                          break;
                          case 4:case 5:case 6:case 7:case 8:case 9:
                          drawFoeFlash(g);//绘制敌人攻击帧

                          drawHeroCast(g);//绘制英雄吟唱动画
                          drawDamage(g);//绘制英雄受到的伤害
                          break;                     
                    }
                    step++;
                }
                else
                {
                    step=0;
                    state=0;//返回英雄选择状态
                    game.repaint();//重绘
                }
                break;
                }
                else{
              // Two foes: during steps 1-8 only the right foe stands at home while the attack
              // frames play beside the hero, and during steps 13-21 only the left foe does. Step
              // 12 re-arms attackDue so the second attack also costs HP; with damage 9 the hero
              // loses 18 HP unless the first hit already sends the battle to state 7.
              if (step<22) //判定步骤是否在攻击动作范围
              { 
              switch(step){                       
                          case 0:case 9: case 10:case 11:case 22:
                          drawFoeScene(g);//绘制敌人待机动画
                          drawHeroIdle(g);//绘制英雄待机动画
                          break;
                          case 1:case 2:case 3:
                          drawRightFoe(g);//绘制右方敌人
                          drawFoeHit(g);//绘制敌人攻击帧
                          drawHeroIdle(g);//绘制英雄待机动画
                          break;
                          case 4:case 5:case 6:case 7:case 8:
                          drawRightFoe(g);//绘制右方敌人
                          drawFoeFlash(g);//绘制敌人攻击帧
                          drawHeroCast(g);//绘制英雄吟唱动画
                          drawDamage(g);//绘制英雄受到的伤害
                          break;                     
                          case 12:
                          attackDue=true;
                          drawFoeScene(g);//绘制敌人待机动画
                          drawHeroIdle(g);//绘制英雄待机动画
                          break;
                          case 13:case 14:case 15:
                          drawLeftFoe(g);//绘制敌人
                          drawFoeHit(g);//绘制敌人攻击帧
                          drawHeroIdle(g);//绘制英雄待机动画
                          break;
                          case 16:case 17:case 18:case 19:case 20:case 21:
                          drawLeftFoe(g);//绘制敌人
                          drawFoeFlash(g);//绘制敌人攻击帧
                          drawHeroCast(g);//绘制英雄吟唱动画
                          drawDamage(g);//绘制英雄受到的伤害
                          break;
              }
                   step++;
               }
                else//结束攻击动画
                {
                    step=0;
                    state=0;//返回英雄选择状态
                    game.repaint();//重绘
                }
                }
            break;
            // Status view: the idle scene under a full-screen panel that the item menu fills with
            // the equipment page.
            case 1://状态查看界面
                drawHeroIdle(g);//绘制英雄待机动画
                drawFoeScene(g);//绘制敌人待机动画
                MainCanvas.drawPanel(g,0,0,176,208);//绘制面板
                game.itemMenu.paintEquipment(g);//绘制英雄方面板
            break;
            
            // Defeat: clearing active hides the right foe. The text x (176-6*textUnit)>>1 centres
            // six character widths, e.g. textUnit 12 gives x=52.
            case 7://战斗失败画面 将失败画面绘制
                active=false;//非活跃
                drawFoeScene(g);//绘制敌人待机动画
                MainCanvas.drawPanel(g,0,0,176,208);//绘制失败面板
                g.setColor(0xffffff);//白色
                g.drawString("战斗失败!",(176-6*MainCanvas.textUnit)>>1,104,Graphics.TOP|Graphics.LEFT);//绘制标题居中
            break;
            
            // Victory: lists the rewards rolled in startBattle, plus the new level when drawPower
            // set levelUp.
            case 8://战斗胜利画面 将胜利画面绘制
                active=false;//非活跃
                drawHeroIdle(g);//绘制英雄待机动画
                MainCanvas.drawPanel(g,0,0,176,208);//绘制胜利面板
                g.setColor(0xffffff);//白色
                g.drawString("战斗胜利!",(176-6*MainCanvas.textUnit)>>1,50,Graphics.TOP|Graphics.LEFT);//绘制标题居中
                g.drawString("获得经验:"+expGain,(176-6*MainCanvas.textUnit)>>1,75,Graphics.TOP|Graphics.LEFT);//绘制获得的经验
                g.drawString("获得金币:"+coinGain,(176-6*MainCanvas.textUnit)>>1,100,Graphics.TOP|Graphics.LEFT);//绘制获得的金币
                if(levelUp){//判定是否提升等级 , 若提升等级将在下方新添一栏绘制提升等级提示
                    g.setColor(0xffffff);
                    g.drawLine(10,130,166,130);//水平分割线
                    g.setColor(0xff0000);
                    g.drawString("级别提升至:"+game.level,(176-6*MainCanvas.textUnit)>>1,140,Graphics.TOP|Graphics.LEFT);//绘制等级信息，居中
                }
                break;
       }
         // Key handling follows the drawing and is skipped while game.state is 4. Each key block
         // clears its own flag and returns, so one paint acts on at most one key, checked in the
         // order right, left, up, down, fire, cancel; other flags wait for a later paint.
         if(game.state==4) return;
        if(game.rightHeld){
            game.rightHeld=false;//释放右键
            // Right cycles choice forward over the skills MP allows: above 19 MP it runs 0→1→2→0,
            // above 14 MP 0→1→0, and otherwise it stays 0. E.g. with 17 MP and choice 1, right
            // gives 0.
            switch(state){//按右根据不同状态转换情况
                case 5://选择技能时滚动技能
                    if(game.mpCurrent>19)//判定玩家是否有能力使用大招
                    {
                       choice=choice==2?0:(byte)(choice+1);//有则可以选择大招
                    }
                    //可以选择小招
                    else if(game.mpCurrent>14){
                       choice=choice==1?0:(byte)(choice+1); 
                    }//否则只选择最基本的技能
                    else
                        choice=0;
                break;
            // On the main menu, right toggles the cursor between attack (0) and flee (3).
            case 0:
                if(game.storyStep==2||game.storyStep==11||game.storyStep==17)
                menuCursor=0;
                else
               menuCursor=(byte)(menuCursor==3?0:3);//在特定剧情中只能选择攻击
           return;
            }
            return;
        }
        if(game.leftHeld){
            game.leftHeld=false;//释放左键
            // Left mirrors right: with MP above 19, choice runs 0→2→1→0.
            switch(state){//按左根据不同状态转换情况
                case 5:
                    if(game.mpCurrent>19)//判定玩家是否有能力使用大招
                    {
                       choice=choice==0?2:(byte)(choice-1);//有则可以选择技能枚举回滚
                    }
                    else if(game.mpCurrent>14){
                       choice=choice==0?1:(byte)(choice-1); 
                    }
                     //否则只选择最基本的技能
                    else
                        choice=0;
                break;
            case 0:
                if(game.storyStep==2||game.storyStep==11||game.storyStep==17)
                menuCursor=0;
                else
                menuCursor=(byte)(menuCursor==0?3:0);//在特定剧情中只能选择攻击
             return;
            }
            return;
        }
        if(game.upHeld){
            game.upHeld=false;//释放上键
            switch(state){
                case 0://主菜单状态
                // Below 10 MP, the cost of the cheapest skill, both up and down jump straight to
                // status (2), so the skill icon cannot be chosen. Otherwise up goes to 1 from
                // anything but 1, and down goes to 2 from anything but 2.
                if(game.mpCurrent<10)//如果魔法值不足则跳过技能选择
                {
                    menuCursor=2;
                    return;
                }
                menuCursor=(byte)(menuCursor==1?2:1);//转换选择
                
                    return;
                // In target choice, up and down both toggle between the left (0) and right (1)
                // foe.
                case 9:
                    selection=(byte)(selection==0?1:0);
                break;
            }
            return;
        }
        if(game.downHeld){
            game.downHeld=false;//释放下键
            switch(state){
                case 0://主菜单状态
                if(game.mpCurrent<10)//如果魔法值不足则跳过技能选择
                {
                    menuCursor=2;
                    return;
                }
                menuCursor=(byte)(menuCursor==2?1:2);//转换选择
                    return;
                case 9:
                    selection=(byte)(selection==1?0:1);
                break;
            }
            return;
        }
        if(game.fireHeld){
            game.fireHeld=false;//释放攻击键
            switch(state){
                // If the left foe is down, or the skill hits both foes, the skill starts at once,
                // and selection points at the right foe when the left is gone. MP drops by
                // 10+5*choice (10, 15 or 20).
                case 5://技能选择状态
                if(leftDown||choice>0)//左方敌人已被击败或使用群体技能
                {
                    selection=(byte)(leftDown?1:0);
                    state=3;//进入技能攻击状态
                    game.mpCurrent-=10+5*choice;//根据不同技能减少玩家魔力
                    attackPower=(short)((2+choice)*game.attack);//获取玩家攻击
                    damageDue=true;
                     return;
                }
                else
                {//右方敌人已被击败时攻击左方
                 // Reached only with choice 0 and the left foe up: if the right slot is empty, the
                 // left foe is the only target; otherwise target choice opens with fromSkillList
                 // set.
                 if(rightDown||choice>0)
                 {
                    selection=0;
                    state=3;//进入技能攻击状态
                    game.mpCurrent-=10+5*choice;
                    attackPower=(short)((2+choice)*game.attack);
                    damageDue=true;
                    return;               
                 }
                }
                fromSkillList=true;
                state=9;//进入目标选择界面，区别攻击左方还是右方
                break;
                 
                // With fromSkillList set, the queued skill starts against the picked foe at its MP
                // cost; otherwise a normal attack with attackPower = attack starts against it.
                // selection is wherever up and down left it.
                case 9:
                if(fromSkillList)//判断按下攻击键后选择的攻击状态类型然后切换到相对应的攻击状态
                {
                    fromSkillList=false;
                state=3;//切换至技能攻击
                game.mpCurrent-=10+5*choice;//根据不同技能减少玩家魔力
                attackPower=(short)((2+choice)*game.attack);//获取玩家攻击
                damageDue=true;
                }
                else
                {
                    state=2;//切换到普通攻击方式
                    attackPower=game.attack;//普通攻击力 = 玩家目前攻击
                    damageDue=true;
                }
                break;

                // Attack goes straight to state 2 when only one foe is up, with selection on that
                // foe, and otherwise opens target choice.
                case 0://初始状态下
                    switch(menuCursor){
                        case 0://若选择攻击状态
                            if(leftDown)
                                {
                                 selection=1;//攻击右方敌人
                                 state=2;//切换至攻击状态
                                 attackPower=game.attack;
                                 damageDue=true;
                                 return;
                                }
                            if(rightDown)
                                {
                                selection=0;//攻击左方敌人
                                state=2;
                                attackPower=game.attack;
                                damageDue=true;
                                    return;
                                }
                                else                          
                                    state=9;
                        break;
                        case 1://若选择技能状态
                            menuCursor=0;
                            state=5;
                        break;
                        case 2://若选择状态查看
                            menuCursor=0;
                            state=1;//切换至状态查看
                        break;
                        // Flee resets the menu fields, drops the foe and background images and
                        // returns the canvas to state 3 without any reward.
                        case 3://若选择逃跑状态
                            state=0;
                            menuCursor=0;
                            choice=0;
                            selection=0;
                            fromSkillList=false;
                            releaseImages();//逃跑时清除图片资源
                            game.state=3;
                        break;
                    }
                break;
                // Confirming defeat drops the battle images and several canvas images before
                // loading the game-over image, then moves the canvas to state 9.
                case 7://若战斗失败
                    state=0;
                    menuCursor=0;
                    choice=0;
                    selection=0;
                    fromSkillList=false;
                    foeImage=null;//首先清除当前怪物图片
                    background=null;//清除当前背景
                    game.systemImage=null;
                    MainCanvas.numberImage=null;//清除图片内存
                    game.systemImage=null;
                    game.dialogImage=null;
                    game.npcImage=null;
                    System.gc();//垃圾回收
                    game.gameOverImage=MainCanvas.loadImage("over");//加载结束图片
                    game.keyDownFlag=false;//只有新的按键才离开结束画面
                    game.state=9;//进入结束画面
                    game.repaint();
                break;
                case 8://若战斗胜利(选择确定)
                    state=0;
                    menuCursor=0;
                    choice=0;
                    selection=0;
                    fromSkillList=false;
                    releaseImages();
                    //清除周围的敌人标记
                switch(game.mapId)
        {
               
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        // Clears foe markers (cell values above 39) in the 5x5 block from tileX-2..tileX+2 and
        // tileY-2..tileY+2. The hero must stand at least two tiles from every map edge for these
        // indices to stay inside collisionMap.
        for(int i=0;i<5;i++){
        for(int j=0;j<5;j++)  
        {
               if(game.collisionMap[game.tileX-2+i][game.tileY-2+j]>39)
               game.collisionMap[game.tileX-2+i][game.tileY-2+j]=0;
        }
        }
        break;
         // Map 7 also turns every cell equal to 5 in that block into 1.
         case 7:
        for(int i=0;i<5;i++){
        for(int j=0;j<5;j++)  
        {
               if(game.collisionMap[game.tileX-2+i][game.tileY-2+j]>39)
               game.collisionMap[game.tileX-2+i][game.tileY-2+j]=0;
        }
        }
        for(int i=0;i<5;i++){
        for(int j=0;j<5;j++)  
        {
               if(game.collisionMap[game.tileX-2+i][game.tileY-2+j]==5)
               game.collisionMap[game.tileX-2+i][game.tileY-2+j]=1;
        }
        }
        break;
        }
        
                    // The canvas goes back to state 3 before the story checks. Story steps 2, 7
                    // (at level 6 or more), 11 and 17 advance by one, the last three also open a
                    // dialog, and step 17 loads map 1, printing any exception instead of passing
                    // it on.
                    game.state=3;
                    game.repaint();
                    if(game.storyStep==2)
                    {
                        game.storyStep=3;
                        return;
                    }
                    else if(game.storyStep==7&&game.level>=6)
                    {
                        game.storyStep=8;
                        game.showDialog("~江雁：~怎么修行这么长时间~还不能御剑飞行呢！~死老头糊弄我，~去找他去！！~");
                        return;
                    }
                    else if(game.storyStep==11)
                    {
                        game.storyStep=12;
                        game.onEvent(32);
                        game.showDialog("~江雁：~这条大蛇还真厉害，~差一点儿把自己的~小命搭上！~回蜀山大殿吧，~问问老道这果子~怎么个吃法！~");//播放事件
                        return;
                    }
                    else if(game.storyStep==17)
                    {
                        game.storyStep=18;//播放事件
                        game.showDialog("~江雁：~原来妖魂在这里。~赶快吃了，~别又过期了。~轰隆隆...轰隆隆...~塔要倒了，~快跑。咦，能飞了，~哈哈，我能飞了，~蜀山再见。~");
                        try{
                        game.loadMap(1);//加载地图1
                        }catch(Exception e){System.out.println(e);}//该catch将捕获调用出来的异常
                        return;
                    }
                break;
            }
            return;
        }
         // Cancel backs out one level: the skill list goes to the main menu, and target choice
         // goes to the skill list when it came from there, else to the main menu; choice is reset
         // both ways.
         if(game.softKeyRightHeld){
            game.softKeyRightHeld=false;//释放取消键
            switch(state){
                case 5://技能选择状态下取消
                    state=0;//切换至主动作界面
                    menuCursor=0;
                    choice=0;//选择还原
                break;
               case 9:                   
                    if(fromSkillList){
                        fromSkillList=false;
                        choice=0;//选择还原
                        menuCursor=0;
                        state=5;
                        return;
                    }
                    else{
                    fromSkillList=false;
                    choice=0;//选择还原
                    menuCursor=0;
                    state=0;
                    return;
                    }
                
            }
         }
    }
    
    /** Releases all battle-specific image assets and triggers garbage collection. */
    private void releaseImages(){//释放敌人图片和背景图片防止内存溢出
        // Only the per-battle images are dropped; the hero, magic, menu and hand sheets stay
        // loaded for the next battle.
        foeImage=null;
        background=null;
        System.gc();
    }
    
    /** Calculates the initial screen position for the enemy sprite relative to the hero. */
    private void layoutFoe(){
        // The left foe sits at x=10 with its bottom 10 px below the hero's top, e.g. spriteY 126
        // and a 40 px foe give foeY 96. This must run after placeHero.
        foeX=10;
      foeY=spriteY-foeImage.getHeight()+10;    
    }
    
    /** Positions the attacking sprite relative to the enemy based on selected target. */
    private void placeAttacker(){
        // Puts the hero 20 px right of and 10 px below the targeted foe: the right foe is drawn at
        // (foeX+h, foeY-18), so foeY-8 is 10 px below it, matching foeY+10 for the left foe.
        if(active&&!rightDown&&selection==1){
            spriteX=foeX+20+foeImage.getHeight();//将英雄置到右方敌人旁
           spriteY=foeY-8;
        }else{
            spriteX=foeX+20;//将英雄置到左方敌人旁
            spriteY=foeY+10;          
        }
        
    }
    
    /** Places the hero sprite at the standard battle position. */
    private void placeHero(){//移动英雄位置
        // The home position is measured from the hero sheet's height, which is also its square
        // frame size; e.g. a 32 px sheet puts the hero at (144, 126).
        spriteX=176-heroImage.getHeight();
        spriteY=208-heroImage.getHeight()-50;
    }
    
    /** Draws the hero's basic attack animation frame clipped from the hero spritesheet. */
    private void drawHeroAttack(Graphics g){//绘制英雄攻击动画
        // Sheets are strips of square frames as wide as the image is high, so column n starts at
        // n*height. The hero uses columns 0-1 for idle, 2 attack, 3 special, 4 cast and 5 burst.
        MainCanvas.drawImageClipped(g,heroImage,spriteX,spriteY,heroImage.getHeight()<<1,0, heroImage.getHeight(),heroImage.getHeight());
    }
    
    /** Draws the hero's special/burst attack animation frame. */
    private void drawHeroSpecial(Graphics g){//绘制英雄大招
        MainCanvas.drawImageClipped(g,heroImage,spriteX,spriteY,heroImage.getHeight()*3,0, heroImage.getHeight(),heroImage.getHeight());
    }
    
    /** Draws the hero's casting animation with HP/MP gauges overlaid above the sprite. */
    private void drawHeroCast(Graphics g){//绘制英雄技能
        drawMpBar(g,spriteX,spriteY+1,30,3);//绘制魔力条
        drawHpBar(g,spriteX,spriteY-4,40,3);//绘制生命条
        MainCanvas.drawImageClipped(g,heroImage,spriteX,spriteY,heroImage.getHeight()<<2,0, heroImage.getHeight(),heroImage.getHeight());
    }

    /** Draws the hero's burst/release animation frame with gauges. */
    private void drawHeroBurst(Graphics g){//绘制英雄技能完成
        drawMpBar(g,spriteX,spriteY+1,30,3);//绘制魔力条
        drawHpBar(g,spriteX,spriteY-4,40,3);//绘制生命条
        MainCanvas.drawImageClipped(g,heroImage,spriteX,spriteY,heroImage.getHeight()*5,0,heroImage.getHeight(),heroImage.getHeight());
    }
    
    /** Draws an enemy attack frame beside the hero. */
    private void drawFoeHit(Graphics g){//绘制敌人攻击帧
        // Foe sheets use columns 0-1 for idle, 2 and 3 for the two attack frames and 4 for hurt.
        // Attack frames are drawn 15 px up and left of the hero rather than at the foe's home
        // spot.
        MainCanvas.drawImageClipped(g,foeImage,spriteX-15,spriteY-15,foeImage.getHeight()<<1,0,foeImage.getHeight(),foeImage.getHeight());
    }
    
    private void drawFoeFlash(Graphics g){//绘制敌人另一攻击帧
        MainCanvas.drawImageClipped(g,foeImage,spriteX-15,spriteY-15,foeImage.getHeight()*3,0,foeImage.getHeight(),foeImage.getHeight());
    }
    
    /** Draws the targeted foe's hit frame and the hit effect, depending on state and selection. */
    private void drawFoeHurt(Graphics g){//敌人受击动画
        // The targeted foe shows hurt column 4 with the hit effect (magic column 0) on top, while
        // an untargeted foe still up keeps an idle frame. Skills with choice 1 or 2 put every foe
        // still up into the hurt frame.
        switch(state){
            case 2:
                switch(selection){
                    case 0:
                    drawLeftBar(g,foeX,foeY-7,40,3);
                    MainCanvas.drawImageClipped(g,foeImage,foeX,foeY,foeImage.getHeight()<<2,0,foeImage.getHeight(),foeImage.getHeight());
                  if(!rightDown&&active){
                      drawRightBar(g,foeX+foeImage.getHeight(),foeY-25,40,3);
                      MainCanvas.drawImageClipped(g,foeImage,foeX+foeImage.getHeight(),foeY-18,foeImage.getHeight()*(frame/8),0,foeImage.getHeight(),foeImage.getHeight());
                  }
                    drawMagicIcon(g,0,foeX+5,foeY+8);   
                    break;
                    case 1:
                    if(!leftDown)
                    {
                    drawLeftBar(g,foeX,foeY-7,40,3);
                    MainCanvas.drawImageClipped(g,foeImage,foeX,foeY,foeImage.getHeight(),0,foeImage.getHeight(),foeImage.getHeight());
                    }
                      drawRightBar(g,foeX+foeImage.getHeight(),foeY-25,40,3);
                      MainCanvas.drawImageClipped(g,foeImage,foeX+foeImage.getHeight(),foeY-18,foeImage.getHeight()<<2,0,foeImage.getHeight(),foeImage.getHeight());
                      drawMagicIcon(g,0,foeX+foeImage.getHeight()+5,foeY-18+8);
                    break;
                }
            break;
            case 3:
                    switch(choice){
                        case 0:
                                switch(selection){
                                  case 0:
                                    drawLeftBar(g,foeX,foeY-7,40,3);
                                    MainCanvas.drawImageClipped(g,foeImage,foeX,foeY,foeImage.getHeight()<<2,0,foeImage.getHeight(),foeImage.getHeight());
                                  if(!rightDown&&active){
                                      drawRightBar(g,foeX+foeImage.getHeight(),foeY-25,40,3);
                                      MainCanvas.drawImageClipped(g,foeImage,foeX+foeImage.getHeight(),foeY-18,foeImage.getHeight()*(frame/8),0,foeImage.getHeight(),foeImage.getHeight());
                                  }
                                    drawMagicIcon(g,0,foeX+5,foeY+8);   
                                    break;
                                    case 1:
                                    if(!leftDown)
                                    {
                                    drawLeftBar(g,foeX,foeY-7,40,3);
                                    MainCanvas.drawImageClipped(g,foeImage,foeX,foeY,foeImage.getHeight(),0,foeImage.getHeight(),foeImage.getHeight());
                                    }
                                      drawRightBar(g,foeX+foeImage.getHeight(),foeY-25,40,3);
                                      MainCanvas.drawImageClipped(g,foeImage,foeX+foeImage.getHeight(),foeY-18,foeImage.getHeight()<<2,0,foeImage.getHeight(),foeImage.getHeight());
                                      drawMagicIcon(g,0,foeX+foeImage.getHeight()+5,foeY-18+8);
                                    break;
                                }
                        break;
                        case 1: case 2:
                         if(!leftDown)
                         {
                         drawLeftBar(g,foeX,foeY-7,40,3);
                         MainCanvas.drawImageClipped(g,foeImage,foeX,foeY,foeImage.getHeight()<<2,0,foeImage.getHeight(),foeImage.getHeight());
                         drawMagicIcon(g,0,foeX+5,foeY+8);
                         }
                          if(!rightDown&&active){
                           drawRightBar(g,foeX+foeImage.getHeight(),foeY-25,40,3);
                           MainCanvas.drawImageClipped(g,foeImage,foeX+foeImage.getHeight(),foeY-18,foeImage.getHeight()<<2,0,foeImage.getHeight(),foeImage.getHeight());
                           drawMagicIcon(g,0,foeX+foeImage.getHeight()+5,foeY-18+8);
                          }
                        break;
                    }
                 break;
        }
    }
    
    /** Draws the battle menu ring icons with the selected option highlighted. */
    private void drawMenuRing(Graphics g){//绘制战斗菜单
        // Source columns match cursor values. Attack (0) is drawn at the top, flee (3) at the
        // bottom, skill (1) left and status (2) right of centre. The selected icon comes from the
        // highlighted row and is drawn 1 px lower.
        MainCanvas.drawImageClipped(g,menuImage,((176-iconSize)>>1),menuCursor==0?(208-iconSize*4+13):208-iconSize*4+12,0,menuCursor==0?iconSize:0,iconSize,iconSize);//选中的图标下移一像素并使用高亮帧
        MainCanvas.drawImageClipped(g,menuImage,((176-iconSize)>>1),menuCursor==3?(208-iconSize*2+7):208-iconSize*2+6,3*iconSize,menuCursor==3?iconSize:0,iconSize,iconSize);
        MainCanvas.drawImageClipped(g,menuImage,((176-iconSize)>>1)-iconSize+3,menuCursor==1?(208-iconSize*3+10):208-iconSize*3+9,iconSize,menuCursor==1?iconSize:0,iconSize,iconSize);
        MainCanvas.drawImageClipped(g,menuImage,((176-iconSize)>>1)+iconSize-3,menuCursor==2?(208-iconSize*3+10):208-iconSize*3+9,2*iconSize,menuCursor==2?iconSize:0,iconSize,iconSize);//用clip的方式动态选择哪一个更大。
    }
    
    /** Draws the hero's idle animation with frame cycling. */
    private void drawHeroIdle(Graphics g){//绘制英雄空闲图
      // Because frame advances only here, the foes and the hand cursor animate only on paints that
      // also draw the idle hero.
      if(frame<(11))   
        frame++;//动画帧数增加
       else
        frame=0;//重置动画
      drawMpBar(g,spriteX,spriteY+1,30,3);
      drawHpBar(g,spriteX,spriteY-4,40,3);
      MainCanvas.drawImageClipped(g,heroImage,spriteX,spriteY,heroImage.getHeight()*(frame/8),0,heroImage.getHeight(),heroImage.getHeight());//绘制人物动画
    }
    
    /** Draws the full battle scene including foes and the hand cursor when choosing a target. */
    private void drawFoeScene(Graphics g){//绘制敌人动画
        // In target choice the hand is clipped and drawn 15 px right of the chosen foe's x and 20
        // px above its top (foeY-20 for the left, foeY-38 for the right foe, which sits 18 px
        // higher), bobbing with frame>>1.
        if(state==9){//目标选择时的手形光标
        g.setClip(foeX+foeImage.getHeight()*selection+15,selection==0?foeY-20+(frame>>1):foeY-38+(frame>>1),handImage.getWidth(),handImage.getHeight());
        g.drawImage(handImage,15+foeX+foeImage.getHeight()*selection,selection==0?foeY-20+(frame>>1):foeY-38+(frame>>1),Graphics.LEFT|Graphics.TOP);//绘制手形光标
        }
     // The left foe is drawn while it is up; the right foe also needs active to be set.
     if(!leftDown)
     {
       drawLeftFoe(g);
     }
       if(active&&!rightDown){
      drawRightFoe(g);//绘制右方敌人
       }
    }
    
    /** Draws the left enemy sprite at its base position with health bar. */
    private void drawLeftFoe(Graphics g){//绘制敌人动画
      drawLeftBar(g,foeX,foeY-7,40,3);
      MainCanvas.drawImageClipped(g,foeImage,foeX,foeY,foeImage.getHeight()*(frame/8),0,foeImage.getHeight(),foeImage.getHeight());//绘制动画    
    }
    
    /** Draws the right enemy sprite at offset position with health bar. */
    private void drawRightFoe(Graphics g){//绘制右方敌人
      // The right foe is offset one frame width right and 18 px up from the left foe; its bar sits
      // 7 px above it, just as the left bar does.
      drawRightBar(g,foeX+foeImage.getHeight(),foeY-25,40,3);
      MainCanvas.drawImageClipped(g,foeImage,foeX+foeImage.getHeight(),foeY-18,foeImage.getHeight()*(frame/8),0,foeImage.getHeight(),foeImage.getHeight());//绘制右方敌人动画   
    }
    
    /** Draws a magic effect icon at the specified position from the magic spritesheet. */
    private void drawMagicIcon(Graphics g, int index, int x, int y) {//绘制魔法图标
     // index picks a square column of the magic sheet: 0 is the hit effect, 1 is used by skill 0,
     // 2 by skill 1, and 3 and 4 by skill 2.
     MainCanvas.drawImageClipped(g,magicImage,x,y,index*magicImage.getHeight(),0,magicImage.getHeight(),magicImage.getHeight());    
    }
    
    /** Draws a health bar for the left enemy with white border and red fill. */
    private void drawLeftBar(Graphics g,int x,int y,int width,int height){
       g.setColor(-1);
       // The clip is one pixel larger than the bar because drawRect covers width+1 by height+1
       // pixels.
       g.setClip(x,y,width+1,height+1);
       g.drawRect(x,y,width,height);
       g.setColor(0xFCFF21);//黄色
       g.fillRect(x+1,y+1,width-1,height-1);//底色
       g.setColor(0xFF0000);//纯红色
       // Fill width is leftHp*width/maxHp - 1 in integer math, e.g. 30 of 60 HP in a 40 px bar
       // gives 19 px. At zero HP or less the width is not positive, and MIDP's fillRect then draws
       // nothing.
       g.fillRect(x+1,y+1,leftHp*width/maxHp-1,height-1);
    }
    
    /** Draws a health bar for the right enemy with same styling as leftBar. */
    private void drawRightBar(Graphics g,int x,int y,int width,int height){
       g.setColor(-1);
       g.setClip(x,y,width+1,height+1);
       g.drawRect(x,y,width,height);
       g.setColor(0xFCFF21);//黄色
       g.fillRect(x+1,y+1,width-1,height-1);//底色
       g.setColor(0xFF0000);//纯红色
       g.fillRect(x+1,y+1,rightHp*width/maxHp-1,height-1);
    }
    
    /** Draws the player's HP bar. */
    private void drawHpBar(Graphics g,int x,int y,int width,int height){
       g.setColor(-1);
       g.setClip(x,y,width+1,height+1);
       g.drawRect(x,y,width,height);
       g.setColor(0xFCFF21);//黄色
       g.fillRect(x+1,y+1,width-1,height-1);//底色
       g.setColor(0xFF0000);//纯红色
       // Same bar for the hero, scaled by hpCurrent/hpMax; once drawDamage pushes hpCurrent to
       // zero or below, only the yellow background shows.
       g.fillRect(x+1,y+1,game.hpCurrent*width/game.hpMax-1,height-1);
    }
    
    /** Draws the player's MP bar. */
    private void drawMpBar(Graphics g, int x, int y, int width, int height) {
       g.setColor(-1);
       g.setClip(x,y,width+1,height+1);
       g.drawRect(x,y,width,height);
       g.setColor(0xFCFF21);//黄色
       g.fillRect(x+1,y+1,width-1,height-1);//底色
       g.setColor(0x0000FF);//纯蓝色
       // The MP bar uses a blue fill scaled by mpCurrent/mpMax.
       g.fillRect(x+1,y+1,game.mpCurrent*width/game.mpMax-1,height-1);
    }
    
    /** Draws the skill selection menu overlaid above the battle scene. */
    private void drawSkillList(Graphics g) {
         drawHeroIdle(g);
         drawFoeScene(g);
         // The panel is four text units wide, centred horizontally, with its bottom 20 px above
         // the screen bottom; rows start 5 px inside it and are fontHeight+1 apart.
         MainCanvas.drawPanel(g, (176 - (MainCanvas.textUnit * 4)) >> 1, 208 - (MainCanvas.fontHeight * 4) - 20, MainCanvas.textUnit * 4, MainCanvas.fontHeight * 4);
      // Three MP tiers match the costs 20, 15 and 10: above 19 all three skills are selectable,
      // above 14 the third is grey, and otherwise only the first is shown in red with the others
      // grey, whatever choice holds.
      if(game.mpCurrent>19)//判定玩家是否有能力使用大招
      {
          g.setColor(-1);//白色
        for (int i = 0; i < skillNames.length; i++) {
         if (choice == i) {
            g.setColor(0xFF0000);
         }
         g.drawString(skillNames[i], ((176 - (MainCanvas.textUnit * 4)) >> 1) + (MainCanvas.textUnit >> 1), 208 - (MainCanvas.fontHeight * 4)-15 + (i * (MainCanvas.fontHeight + 1)), Graphics.TOP | Graphics.LEFT);
            g.setColor(-1);//白色
        }
      }
      else if(game.mpCurrent>14){
          g.setColor(0x363636);//灰色
          g.drawString(skillNames[2], ((176 - (MainCanvas.textUnit * 4)) >> 1) + (MainCanvas.textUnit >> 1), 208 - (MainCanvas.fontHeight * 4)-15 + ( 2* (MainCanvas.fontHeight + 1)), Graphics.TOP | Graphics.LEFT);
            g.setColor(-1);//白色
        for (int i = 0; i < skillNames.length-1; i++) {
         if (choice == i) {
            g.setColor(0xFF0000);
         }
         g.drawString(skillNames[i], ((176 - (MainCanvas.textUnit * 4)) >> 1) + (MainCanvas.textUnit >> 1), 208 - (MainCanvas.fontHeight * 4)-15 + (i * (MainCanvas.fontHeight + 1)), Graphics.TOP | Graphics.LEFT);
            g.setColor(-1);//白色
        }    
      }
      else
      {
          g.setColor(0x363636);//灰色
        for (int i = 1; i < skillNames.length; i++) {
         g.drawString(skillNames[i], ((176 - (MainCanvas.textUnit * 4)) >> 1) + (MainCanvas.textUnit >> 1), 208 - (MainCanvas.fontHeight * 4)-15 + (i * (MainCanvas.fontHeight + 1)), Graphics.TOP | Graphics.LEFT);
        }   
         g.setColor(0xFF0000);
         g.drawString(skillNames[0], ((176 - (MainCanvas.textUnit * 4)) >> 1) + (MainCanvas.textUnit >> 1), 208 - (MainCanvas.fontHeight * 4)-15 + ( 0* (MainCanvas.fontHeight + 1)), Graphics.TOP | Graphics.LEFT);
      }
    }
    
    /** Draws the enemy damage number floating above the hero and applies damage to hero. */
    private void drawDamage(Graphics g) {
       // HP drops only on the first call after attackDue is armed. If it reaches zero, the switch
       // to defeat happens before the number is drawn, and the rest of that paint's step logic
       // still runs.
       if(attackDue){//敌人攻击待结算
           attackDue=false;
            game.hpCurrent-=damage;//扣血
           if(game.hpCurrent<=0)
           {
               state=7;//修改至失败状态
               game.repaint();
               return;
           }
       }
     // A prefix glyph from x=88 of the number strip is drawn first, then the value 8 px to its
     // right, both 20 px above the hero.
     MainCanvas.drawImageClipped(g,MainCanvas.numberImage,spriteX+17,spriteY-20,88,0,8,8);//从数字图中截取符号
     MainCanvas.drawNumber(g,damage,spriteX+25,spriteY-20);//绘制数字
    }
    
    /** Draws the power number on the targeted foe and applies damage, killing if HP reaches zero. */
    private void drawPower(Graphics g){//其实是计算并处理显示伤害的方法
        // Damage is applied once per action. Skills with choice above 0 hit both slots, so a slot
        // already down just goes further below zero while its flag stays true.
        if(damageDue){
            damageDue=false;
            if((state==3)&&(choice>0)){//如果使用的大招，两个敌人都会受到攻击
                leftHp-=attackPower;//左方损失生命值
                if(leftHp<=0)
                    leftDown=true;
                rightHp-=attackPower;//右方损失生命值
                if(rightHp<=0)
                    rightDown=true;
            }else{        
               switch(selection){//不是大招，只对一个怪造成伤害
                case 0://攻击左方                
               leftHp-=attackPower;//左方损失生命值
               if(leftHp<=0)
                  leftDown=true;
               break;
               case 1://攻击右方
                rightHp-=attackPower;//右方损失生命值
               if(rightHp<=0)
                  rightDown=true;
               break;
            }
            }
         // Both foes are gone, so this is victory. Both flags are cleared.
         if(leftDown&&rightDown)
         {
            // placeHero brings the hero home for the victory panel. A level-up needs expCurrent of
            // at least expMax with level at most 20, and any surplus experience is lost because
            // expCurrent is set to 0. expMax becomes (level+1)*5, e.g. 25 on reaching level 4.
            placeHero();
            rightDown=false;
            leftDown=false;
            step=0;
            game.gold+=coinGain;
            game.expCurrent+=expGain;
           levelUp=false;
           if(game.expCurrent>=game.expMax&&game.level<=20){
            game.level++;
            game.expCurrent=0;
            game.expMax=(short)((game.level+1)*5);
            game.attack+=1;
            game.defense+=1;
            game.hpMax+=3;
            game.mpMax+=2;
            game.hpCurrent=game.hpMax;
            game.mpCurrent=game.mpMax;
            levelUp=true;
           }
           // Maps 3/4, 5/7 and 9 clear their own marker value (80, 81, 82) around the hero: a 5x5
           // block for the first two groups and a 3x3 block centred on the hero's tile for map 9.
           switch(game.mapId)//根据地图清除周围的敌人标记
           {
               case 3:
               case 4:
                      for(int i=0;i<5;i++)
                      {
                             for(int j=0;j<5;j++)
                      {
                             if(game.collisionMap[game.tileX-2+i][game.tileY-2+j]==80)
                      game.collisionMap[game.tileX-2+i][game.tileY-2+j]=0;           
                      }   
                      }
                      break;
               case 5:
               case 7:
                      for(int i=0;i<5;i++)
                      {
                      for(int j=0;j<5;j++)
                      {
                           if(game.collisionMap[game.tileX-2+i][game.tileY-2+j]==81)
                           game.collisionMap[game.tileX-2+i][game.tileY-2+j]=0;
                      }   
                      }
                      break;
                   case 9:
                      for(int i=0;i<3;i++)
                      {
                      for(int j=0;j<3;j++)
                      {
                             if(game.collisionMap[game.tileX-1+i][game.tileY-1+j]==82)
                      game.collisionMap[game.tileX-1+i][game.tileY-1+j]=0;           
                      }   
                      }
                      break;
           }
           // The return skips drawing the number; the calling paint branch still advances step
           // after this.
           state=8;//转为胜利
           game.repaint();
           return;
         }
         
        }
            // Both numbers appear only for a two-foe skill while both foes are up; otherwise the
            // number goes over the foe named by selection, with the right one offset one frame
            // width right and 18 px higher, like the right foe itself.
            if((state==3)&&(choice>0)&&!leftDown&&!rightDown)//使用了魔法招式
            {
                  MainCanvas.drawImageClipped(g,MainCanvas.numberImage,(foeX+10),foeY-17,88,0,8,8);
                  MainCanvas.drawNumber(g,attackPower,foeX+18,foeY-17);
                  MainCanvas.drawImageClipped(g,MainCanvas.numberImage,(foeX+10)+foeImage.getHeight(),foeY-35,88,0,8,8);
                  MainCanvas.drawNumber(g,attackPower,foeX+18+foeImage.getHeight(),foeY-35);
            }
            else{
            switch(selection){
                case 0://向左怪
                  MainCanvas.drawImageClipped(g,MainCanvas.numberImage,(foeX+10),foeY-17,88,0,8,8);
                     MainCanvas.drawNumber(g,attackPower,foeX+18,foeY-17);
                  break;
                case 1://向右怪
                  MainCanvas.drawImageClipped(g,MainCanvas.numberImage,(foeX+10)+foeImage.getHeight(),foeY-35,88,0,8,8);
                  MainCanvas.drawNumber(g,attackPower,foeX+18+foeImage.getHeight(),foeY-35);
            }
        }
    }
}
