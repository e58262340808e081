/*
 * Registers an empty Spring service bean that holds no state and defines no operations.
 */
package com.example.web.service;

import org.springframework.stereotype.Service;

@Service
public class SupplyUserService {
}
