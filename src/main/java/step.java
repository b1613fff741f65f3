public class step
{
   // one step of a dance, as loaddance reads it from dance.jde
   int type; // 0-3 the columns left, down, up, right; 4 freestyle
   float hitbeat; // beat the step is hit on
   long hittime; // ms after the dance starts
   boolean hityet; // hit in the current play
   boolean laststep; // last step of the dance
}
