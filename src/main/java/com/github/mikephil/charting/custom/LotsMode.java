/*
 * Enum whose constants each carry a count and a settable total. getMagnification divides the total
 * by its argument rather than by the constant's own num, so an argument of 0 yields infinity or
 * NaN.
 */
package com.github.mikephil.charting.custom;

public enum LotsMode{
    NULL(0), FEW(7), SEVERAL(14), MANY(28);

    //枚举元素本身就是 LotsMode 的实例，其后的（）便是该实例的构造函数
    //也就是说，每一个枚举类型成员(如NULL)都是LotsMode的一个实例对象
    private int num = 0;//在此可声明自定义变量、方法等
    private long total = 0;

    LotsMode(int lotsNum){
        num = lotsNum;
    }

    public void setNum(int lotsNum){
        num = lotsNum;
    }

    public int getNum(){
        return num;
    }

    public void setTotal(long totalNum){
        total = totalNum;
    }

    public float getMagnification(int num){
        return total/(float)num;
    }
}
