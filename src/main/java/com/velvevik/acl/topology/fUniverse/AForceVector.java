/*
 * Two-dimensional double vector for forces. add, times and the factory return new vectors and
 * leave the receiver unchanged, while setX and setY mutate it. createFromAngle builds a vector
 * from polar form: length 10 at angle 0 gives (10, 0), and a negative length points the opposite
 * way.
 */
package com.velvevik.acl.topology.fUniverse;

public class AForceVector {
  protected double mX;
  protected double mY;

  public AForceVector() {
    mX = 0;
    mY = 0;
  }

  public AForceVector( double x, double y) {
    mX = x;
    mY = y;
  }

  public static AForceVector createFromAngle(long length,double alpha)
  {
    AForceVector f = new AForceVector();
    f.setX(length * Math.cos(alpha));
    f.setY(length * Math.sin(alpha));
    return f;
  }
  public AForceVector( double x0, double y0, double x1, double y1) {
    mX = x1 - x0;
    mY = y1 - y0;
  }

  public double getX() {
    return mX;
  }
  public double getY() {
    return mY;
  }

  public void setX(double x)
  {
    mX=x;
  }
  public void setY(double y)
  {
    mY=y;
  }

  public double dot( AForceVector v ) {
    return mX * v.getX() + mY * v.getY();
  }
  public double cross( AForceVector v ) {
    return mX * v.getY() - mY * v.getX();
  }

  /**
   * right is the negated cross product; for example, (1,0) with (0,1) gives -1.
   */
  public double right( AForceVector v ) {
    return -cross( v );
  }

  public AForceVector add( AForceVector v ) {
    return new AForceVector( mX+v.getX(),mY+v.getY());
  }

  public AForceVector add(double x, double y)
  {
    return new AForceVector( mX+x, mY+y );
  }

  public AForceVector times( double t )
  {
    return new AForceVector( mX * t, mY * t );
  }

  public double angle()
  {
    return Math.atan2(mY,mX);
  }
  public double lengthSq(){
    return mX*mX+mY*mY;
  }
  public double length(){
    return Math.sqrt(mX*mX+mY*mY);
  }
  public boolean isZeroLength()
  {
    return (mX==0&&mY==0);
  }

}
