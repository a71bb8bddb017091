/*
 * Fills a bean from a JSON object by reflection: it creates the class with its no-argument
 * constructor, then for every declared method whose name starts with set, derives a JSON key and
 * passes that key's value to the setter. Nested objects and arrays of objects are converted
 * recursively into public member classes of the bean whose simple names contain the key, in any
 * case; an array with no such class passes its values as org.json gives them.
 */
package com.evvirex.larkcore.unit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToJavaBean {
    public static<T> T toJavaBean(String json, Class<T> javaBeanClazz) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Method[]beanMethods = javaBeanClazz.getDeclaredMethods();
        Class<?>[]cls = javaBeanClazz.getClasses();
        T javaBean = null;
        try{
            javaBean = javaBeanClazz.newInstance();
        }catch(Exception e){
            e.printStackTrace();
            throw new JSONException("Can not create a instance of Class "+javaBeanClazz.getName()+".");
        }
        for(Method method :beanMethods){
            if(method.getName().startsWith("set")){
                String field = method.getName();
                field = field.substring(field.indexOf("set")+3);
                // The key is the setter name after set with its first letter lowered:
                // setRemainMinutes gives remainMinutes, and setMId gives mId.
                field = field.toLowerCase().charAt(0)+field.substring(1);

                try {
                    // Keys absent from the JSON, or null there, are skipped, leaving that field at
                    // its default value.
                    if(jsonObject.isNull(field)){
                        continue;
                    }
                } catch (Exception e) {
                    throw new JSONException("Can not find property setter for field \""+field+"\" in Class \""+javaBeanClazz.getName()+"\".");
                    }
                if(jsonObject.get(field).getClass() == JSONArray.class){
                    ArrayList arrayList = new ArrayList();
                    JSONArray jsonArray = jsonObject.getJSONArray(field);
                    for(Class<?> cl:cls){
                        //寻找包含field子串的内部泛型类
                        if(cl.getSimpleName().toLowerCase().contains(field.toLowerCase())){
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.optJSONObject(i);
                                //递归解析
                                arrayList.add(toJavaBean(data.toString(), cl));
                            }
                        }
                    }
                    if(arrayList.isEmpty()){
                        for (int i = 0; i < jsonArray.length(); i++) {
                            arrayList.add(jsonArray.get(i));
                        }
                    }
                    try {
                        method.invoke(javaBean,arrayList);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new JSONException("Can not find property setter for field \""+field+"\" in Class \""+javaBeanClazz.getName()+"\".");
                    }
                }
                else if(jsonObject.get(field).getClass() == JSONObject.class){
                    for(Class<?> cl:cls){
                        if(cl.getSimpleName().toLowerCase().contains(field.toLowerCase())){
                            try{
                                method.invoke(javaBean, toJavaBean(jsonObject.get(field).toString(),cl));
                            }catch (Exception e){
                                throw new JSONException("Can not find property setter for field \""+field+"\" in Class \""+javaBeanClazz.getName()+"\".");
                            }
                        }
                    }
                }else{
                    try {
                        // Plain values are passed as org.json produced them, so the setter's
                        // parameter type must accept them: a JSON number given to a String setter
                        // makes invoke fail, and that is reported as a JSONException.
                        method.invoke(javaBean,jsonObject.get(field));
                    } catch (Exception e) {
                        throw new JSONException("Can not find property setter for field \""+field+"\" in Class \""+javaBeanClazz.getName()+"\".");
                    }
                }
            }
        }
        return javaBean;
    }
}
