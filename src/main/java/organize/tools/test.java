/*
 * Demo that rotates one fixed point 45 degrees about the origin and prints the result.
 */
package organize.tools;

public class test {
    public static void main(String[] args) {
        double[] newPC=new double[2];
        newPC[0]=4.145494353509326;
        newPC[1]=6.557293940358997;
        double[] rotatepoint = rotatepoint(newPC[0], newPC[1], 45);
        System.out.println(rotatepoint[0]+" "+rotatepoint[1]);
    }
    /**
     * Converts the point to polar form, where acos gives 0..180 degrees, mirrored to 180..360 when
     * y is negative. It then adds dalpha and converts back, so (1,0) rotated by 90 gives about
     * (0,1).
     */
    static double[] rotatepoint(double coor1,double coor2,double dalpha){
		double[] newcoor;
        double radius=Math.sqrt(coor1*coor1+coor2*coor2);
        if(radius!=0){
        double alpha=Math.acos(coor1/radius);
        alpha=alpha/Math.PI;
        alpha=alpha*180.0;
        if(coor2<0){
        alpha=360-alpha;
        }
		double newalpha=alpha+dalpha;
		if(newalpha>360){
			newalpha=newalpha-360;
		}
		double newx=radius*Math.cos((newalpha/180.0)*Math.PI);
		double newy=radius*Math.sin((newalpha/180.0)*Math.PI);
		newcoor=new double[2];
                newcoor[0]=newx;
                newcoor[1]=newy;
                
                return newcoor;
        }else{
            // At the origin no angle exists, so the input is returned unchanged after the message.
            System.out.println("CAN NOT MAKE COORD");
        }
        return new double[]{coor1,coor2};
        
       
	}
}
