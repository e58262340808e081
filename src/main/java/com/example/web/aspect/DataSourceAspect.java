/*
 * Routes each call on a method or class marked with the DataSource annotation to a named data
 * source. The around advice picks a key, stores it in DynamicDataSource before the call runs and
 * clears it afterwards, so the key is set only while that call is in progress.
 */
package com.example.web.aspect;

import com.example.web.annotation.DataSource;
import com.example.web.config.DynamicDataSource;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(1)
public class DataSourceAspect {
    
    @Pointcut("@annotation(com.example.web.annotation.DataSource) || " +
              "@within(com.example.web.annotation.DataSource)")
    public void dataSourcePointCut() {}
    
    @Around("dataSourcePointCut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        
        DataSource methodAnnotation = method.getAnnotation(DataSource.class);
        DataSource classAnnotation = AnnotationUtils.findAnnotation(
                joinPoint.getTarget().getClass(), DataSource.class);
        
        // A method annotation wins over the class one, and the key falls back to "primary" when
        // neither is found.
        String dataSourceKey = methodAnnotation != null ? 
                methodAnnotation.value() : 
                (classAnnotation != null ? classAnnotation.value() : "primary");
        
        try {
            DynamicDataSource.setDataSourceKey(dataSourceKey);
            System.out.println("切换到数据源: " + dataSourceKey);
            return joinPoint.proceed();
        } finally {
            // This runs in finally so the key is cleared even when the call throws, and a failed
            // call does not leave it set.
            DynamicDataSource.clearDataSourceKey();
        }
    }
}
